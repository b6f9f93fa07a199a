package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ClusterTree {
    public final String fallbackName;
    public final ArrayList<ArrayList<List<String>>> pathRows = new ArrayList<>();
    public final ArrayList<List<ClusterLabel>> clusterNodes = new ArrayList<>();
    public final HashSet<String> ambiguousPrefixes = new HashSet<>();
    public final List<List<String>> rawPaths;
    public final ArrayList<List<ClusterLabel>> groupLists = new ArrayList<>();
    public final ArrayList<Set<String>> groupSeen = new ArrayList<>();

    public static String joinKey(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); ++i) {
            if (i > 0) {
                sb.append('\u001F');
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    public ClusterTree(String fallbackName, List<List<String>> rawPaths) {
        this.rawPaths = rawPaths;
        this.fallbackName = fallbackName;
        for (List<String> path : rawPaths) {
            ArrayList<List<String>> pathLevels = new ArrayList<>();
            for (String str : path) {
                pathLevels.add(HtmlUtils.splitTagParts(str));
            }
            this.pathRows.add(pathLevels);

            List<ClusterLabel> nodes = new ArrayList<>();
            groupLists.add(nodes);

            groupSeen.add(new HashSet<>());
        }

        // Compute prefix depth that is common across all paths.
        List<List<String>> comparable = new ArrayList<>();
        for (List<List<String>> path : pathRows) {
            for (List<String> parts : path) {
                if (parts.size() >= 2) {
                    comparable.add(parts);
                }
            }
        }

        int commonPrefixDepth = 0;
        outer:
        while (!comparable.isEmpty()) {
            HashSet<String> heads = new HashSet<>();

            for (List<String> parts : comparable) {
                if (parts.size() <= commonPrefixDepth + 1) {
                    break outer;
                }
                heads.add(parts.get(commonPrefixDepth));
            }

            if (heads.size() != 1) {
                break;
            }

            commonPrefixDepth = commonPrefixDepth + 1;
        }

        // Mark prefixes that are paired with too many distinct values.
        HashMap<String, int[]> prefixStats = new HashMap<>();
        HashMap<String, Integer> prefixDepth = new HashMap<>();

        for (List<List<String>> path : pathRows) {
            HashMap<String, Set<String>> rowPrefixValues = new HashMap<String, Set<String>>();
            for (List<String> parts : path) {
                for (int j = 1; j < parts.size(); ++j) {
                    List<String> prefix = parts.subList(0, j);
                    String prefixKey = joinKey(prefix);
                    Set<String> values = rowPrefixValues.get(prefixKey);
                    if (values == null) {
                        values = new HashSet<>();
                        rowPrefixValues.put(prefixKey, values);
                        prefixDepth.put(prefixKey, j);
                    }
                    values.add(parts.get(j));
                }
            }
            for (Map.Entry<String, Set<String>> entry : rowPrefixValues.entrySet()) {
                int[] stats = prefixStats.get(entry.getKey());
                if (stats == null) {
                    stats = new int[2];
                    prefixStats.put(entry.getKey(), stats);
                }
                stats[0]++;
                stats[1] += entry.getValue().size();
            }
        }

        for (Map.Entry<String, int[]> entry : prefixStats.entrySet()) {
            int[] stats = entry.getValue();
            if (stats[1] >= 2 * stats[0] && prefixDepth.get(entry.getKey()) > commonPrefixDepth) {
                this.ambiguousPrefixes.add(entry.getKey());
            }
        }

    }

    public static final class ClusterCandidate {
        public List<String> prefix;
        public Map<Integer, Set<String>> valueSets;
        public int maxCount;
        public LinkedHashMap<String, Integer> valueCounts;
        public int uniqueCount;
    }

    public ClusterCandidate findBestSplit(List<Integer> rowIndices, ArrayList<String> parentPath) {
        LinkedHashMap<String, List<String>> prefixPathMap = new LinkedHashMap<>();
        LinkedHashMap<String, Map<Integer, Set<String>>> prefixValuesMap = new LinkedHashMap<>();

        for (int rowIndex : rowIndices) {
            for (List<String> path : pathRows.get(rowIndex)) {
                if (path.size() < parentPath.size() || !path.subList(0, parentPath.size()).equals(parentPath)) {
                    continue;
                }
                int start = Math.max(1, parentPath.size());
                for (int depth = start; depth < path.size(); ++depth) {
                    List<String> prefix = path.subList(0, depth);
                    String prefixKey = joinKey(prefix);

                    Map<Integer, Set<String>> rowValues = prefixValuesMap.get(prefixKey);
                    if (rowValues == null) {
                        rowValues = new LinkedHashMap<>();
                        prefixValuesMap.put(prefixKey, rowValues);
                        prefixPathMap.put(prefixKey, new ArrayList<>(prefix));
                    }

                    Set<String> values = rowValues.get(rowIndex);
                    if (values == null) {
                        values = new LinkedHashSet<>();
                        rowValues.put(rowIndex, values);
                    }

                    values.add(path.get(depth));
                }
            }
        }

        ClusterCandidate bestCandidate = null;

        candidateLoop:
        for (Map.Entry<String, Map<Integer, Set<String>>> entry : prefixValuesMap.entrySet()) {
            List<String> candidatePrefix = prefixPathMap.get(entry.getKey());

            for (int len = 1; len <= candidatePrefix.size(); ++len) {
                if (this.ambiguousPrefixes.contains(joinKey(candidatePrefix.subList(0, len)))) {
                    continue candidateLoop;
                }
            }

            Map<Integer, Set<String>> rowValues = entry.getValue();
            LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
            int uniqueRows = 0;
            int maxCount = 0;

            for (Set<String> values : rowValues.values()) {
                if (values.size() == 1) {
                    String value = values.iterator().next();
                    Integer newCount = counts.get(value);
                    int count = newCount != null ? newCount + 1 : 1;
                    counts.put(value, count);
                    maxCount = Math.max(maxCount, count);
                    ++uniqueRows;
                }
            }
            if (uniqueRows < rowIndices.size() * 0.7) {
                continue;
            }

            if (counts.size() < 2 || counts.size() > 25) {
                continue;
            }

            if (bestCandidate != null) {
                if (uniqueRows < bestCandidate.uniqueCount) {
                    continue;
                }

                if (uniqueRows == bestCandidate.uniqueCount) {
                    if (candidatePrefix.size() > bestCandidate.prefix.size()) {
                        continue;
                    }

                    if (uniqueRows == bestCandidate.uniqueCount
                            && candidatePrefix.size() == bestCandidate.prefix.size()
                            && maxCount >= bestCandidate.maxCount) {
                        continue;
                    }
                }
            }

            bestCandidate = new ClusterCandidate();
            bestCandidate.prefix = candidatePrefix;
            bestCandidate.valueSets = rowValues;
            bestCandidate.valueCounts = counts;
            bestCandidate.uniqueCount = uniqueRows;
            bestCandidate.maxCount = maxCount;
        }

        return bestCandidate;
    }

    public void buildTree(List<Integer> rowIndices, ArrayList<ClusterLabel> parentPath, ArrayList<String> extendedPrefix) {
        if (rowIndices.size() <= 25) {
            return;
        }

        ClusterCandidate candidate = extendedPrefix.isEmpty() ? null : this.findBestSplit(rowIndices, extendedPrefix);
        if (candidate == null) {
            candidate = this.findBestSplit(rowIndices, new ArrayList<String>());
        }
        if (candidate == null) {
            return;
        }

        LinkedHashMap<String, List<Integer>> partitions = new LinkedHashMap<>();
        List<Integer> leftRows = new ArrayList<>();

        for (int rowIndex : rowIndices) {
            String bestValue = null;
            Set<String> values = candidate.valueSets.get(rowIndex);
            if (values != null) {
                for (String value : values) {
                    Integer count = candidate.valueCounts.get(value);
                    if (count == null) {
                        continue;
                    }
                    if (bestValue == null || count > candidate.valueCounts.get(bestValue) || count.equals(candidate.valueCounts.get(bestValue)) && HtmlUtils.compare(value, bestValue) < 0) {
                        bestValue = value;
                    }
                }
            }

            if (bestValue == null) {
                leftRows.add(rowIndex);
                continue;
            }

            List<Integer> childRows = partitions.get(bestValue);
            if (childRows == null) {
                childRows = new ArrayList<>();
                partitions.put(bestValue, childRows);
            }
            childRows.add(rowIndex);

            ArrayList<String> clusterPrefix = new ArrayList<>(candidate.prefix);
            clusterPrefix.add(bestValue);

            List<String> originalValues = this.rawPaths.get(rowIndex);
            for (int j = 0; j < originalValues.size(); ++j) {
                List<String> pathParts = this.pathRows.get(rowIndex).get(j);

                if (pathParts.size() < clusterPrefix.size()) {
                    continue;
                }

                if (!pathParts.subList(0, clusterPrefix.size()).equals(clusterPrefix)) {
                    continue;
                }

                this.groupSeen.get(rowIndex).add(originalValues.get(j));
            }
        }

        ArrayList<String> sortedKeys = new ArrayList<>(partitions.keySet());
        Collections.sort(sortedKeys, new BucketKeyComparator((byte) 3));

        for (String value : sortedKeys) {
            ArrayList<String> clusterPrefix = new ArrayList<>(candidate.prefix);
            clusterPrefix.add(value);

            ArrayList<ClusterLabel> clusterNodeList = new ArrayList<>(parentPath);
            clusterNodeList.add(new ClusterLabel(
                HtmlUtils.join("::", clusterPrefix),
                HtmlUtils.formatLabel(value, candidate.prefix)
            ));

            this.clusterNodes.add(clusterNodeList);

            for (int rowIndex : partitions.get(value)) {
                this.groupLists.set(rowIndex, clusterNodeList);
            }

            this.buildTree(partitions.get(value), clusterNodeList, clusterPrefix);
        }

        if (!leftRows.isEmpty()) {
            ArrayList<ClusterLabel> fallbackPath = new ArrayList<>(parentPath);
            fallbackPath.add(new ClusterLabel("\u0000other", this.fallbackName));

            this.clusterNodes.add(fallbackPath);

            for (int rowIndex : leftRows) {
                this.groupLists.set(rowIndex, fallbackPath);
            }

            this.buildTree(leftRows, fallbackPath, new ArrayList<String>());
        }
    }

    public static final class ClusterLabel {
        public final String key;
        public final String label;

        public ClusterLabel(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }
}
