package lotusroots.algorithms.common;

/**
 * Stand-in for the lotusroots Pair, which no package registry serves: only the members that
 * MultiDownloader calls. Pairs are ordered by key, then by value, so a TreeSet finds an equal
 * pair and walks its entries by key.
 */
public class Pair<K extends Comparable<K>, V extends Comparable<V>> implements Comparable<Pair<K, V>> {
	private final K key;
	private final V value;

	public Pair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public int compareTo(Pair<K, V> o) {
		int c = key.compareTo(o.key);
		return c != 0 ? c : value.compareTo(o.value);
	}
}
