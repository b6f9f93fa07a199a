package unnamed;

/**
 * The name under which JSInterface and KnowledgeBaseApi hold a store; the methods are RecordDao's.
 */
public interface DataAccess extends RecordDao {
}
