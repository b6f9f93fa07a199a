package unnamed;

/**
 * Lazily created shared instance holding a {@link Helper}.
 */
public final class SharedHelper extends NodeVisitor {

	// Singleton instance
	public static volatile SharedHelper INSTANCE;

	public final Helper helper = new Helper();

	public SharedHelper() {
		super(0);
	}

	/**
	 * Double-checked locking. volatile prevents other threads from seeing a partly constructed
	 * instance.
	 */
	public static SharedHelper getInstance() {
		if (INSTANCE != null) {
			return INSTANCE;
		}
		synchronized (SharedHelper.class) {
			if (INSTANCE == null) {
				INSTANCE = new SharedHelper();
			}
		}
		return INSTANCE;
	}

}
