/*
 * Stores values on slash-separated subject patterns in a tree with one table per level. Each table
 * keeps literal-token children, wildcard-token children and one "..." child. Exact operations
 * (get, put, remove) use resolvePath to walk the tree one token at a time. subjectMatches and
 * findMatches instead expand a frontier of nodes token by token, testing wildcards with
 * matchSubject. put and remove also maintain each node's parents list, so two stored patterns that
 * match each other each record the other, and remove prunes path steps that have nothing valued
 * below them.
 */
package com.evtera;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A pattern matching object that can store arbitrary values
 * on patterns (subjects), and matches the patterns against fully specified
 * subjects.
 */
class SmartSubjectTable extends SubjectUtil
	implements SubjectTable {

	/**
	 * Keyed by tokens that hasWildcard accepts. Exact lookups compare keys as plain strings;
	 * matching tests them with matchSubject.
	 */
	private HashMap	wildcardChildren;
	private HashMap literalChildren;
	/**
	 * The one child for a "..." token, or null. It never appears in either map.
	 */
	TableNode multiLevelChild;

	/**
	 * Constructs a new subject table.
	 */
	public SmartSubjectTable() {	
		wildcardChildren = new HashMap();
		literalChildren = new HashMap();
		multiLevelChild = null;
	}

	/**
	 * Does the SubjectTable contain a value on the input pattern?
	 */
	public boolean containsKey (String subject) {
		// A node that exists but holds null, such as a bare path step, reports false.
		if (get(subject) != null) {
			return(true);
		} 
		return(false);
	}

	public Enumeration elements() {
		// getValues builds a HashSet, so equal values stored on different patterns appear once and
		// in no set order.
		Vector v = new Vector();
		v.addAll(getValues());
		return(v.elements());
	}

	/**
	 * Returns the value stored on the input pattern or null if there's no
	 * value on the pattern.
	 */
	public Object get (String subject) {
		TableNode e = findElement(subject);
		return(e != null ? e.value : null);
	}

	/**
	 * Resolves only the first token against this table's own children. nextToken("") drops all
	 * delimiters and returns the rest from the slash after that token, so "a/b/c" gives "a" and
	 * remainder "/b/c", and "a" gives a null remainder.
	 */
	private ElementLookup resolvePath (String subject) {

		TableNode node;

		Tut.affirm(subject != null, "getElement received a null key");
		StringTokenizer subjectTokenizer = new StringTokenizer(subject, "/");
		// A subject with no non-slash token makes nextToken throw NoSuchElementException.
		String nextToken = subjectTokenizer.nextToken();
	
		String remainder = null;
		if (subjectTokenizer.hasMoreTokens()) 
			remainder = subjectTokenizer.nextToken("");
	
		// "..." is tested before hasWildcard, so it always resolves to multiLevelChild.
		if (!nextToken.equals("...")) {
			if (hasWildcard(nextToken)) {
				node = (TableNode)wildcardChildren.get(nextToken);
			} else {
				node = (TableNode)literalChildren.get(nextToken);
			}
		} else {
			node = multiLevelChild;
		}
		return(new ElementLookup(this, remainder, node));
	}
	

	/**
	 * Descends through each node's subtable. It returns null as soon as a level is missing, and
	 * may return a node that holds no value.
	 */
	private TableNode findElement(String subject) {

		ElementLookup result = resolvePath(subject);
        if (result.element == null)
			return(null);
        
        if (result.remainder != null)
        	return(result.element.subtable.findElement(result.remainder));

		return(result.element);
	}

	/**
	 * Walks as far as the stored path reaches. With "a/b" stored, "a/b/c/d" resolves "a", then
	 * "b", fails on "c" and returns node b with remainder "/c/d".
	 */
	private ElementLookup getLowestElement(String subject, TableNode startElement) {
		ElementLookup result = resolvePath(subject);

		// startElement is the deepest node found so far (null at the top), and the whole
		// unresolved subject becomes the remainder.
		if (result.element == null)
			return (new ElementLookup(this, subject, startElement));

		if (result.remainder != null)
			return(result.element.subtable.getLowestElement(result.remainder, result.element));

		return(new ElementLookup(this, null, result.element));
	}

	/**
	 * Returns the nodes whose stored patterns cover the subject. The frontier starts at this table
	 * and is replaced once per token.
	 */
	private LinkedList findMatches(String subject, boolean getFirstMatch) {
		StringTokenizer st = new StringTokenizer(subject, "/");
		String currentSubj;

		LinkedList matches = new LinkedList();

		/* seed the matches with the current element */
		TableNode firstNode = new TableNode(this, null);
		// The seed's own fresh subtable is swapped for this table, so the first token expands
		// against this table's children.
		firstNode.subtable = this;
		matches.add(firstNode);
		String nextToken;
		boolean checkMatches = true;

		while (st.hasMoreTokens() && checkMatches) {
			nextToken = st.nextToken();
			// A "..." followed by more tokens is not expanded level by level. The rest of the
			// subject is joined onto it and handed to filterMatches as one pattern, which also
			// consumes the tokenizer and ends the loop.
			if (nextToken.equals("...") && st.hasMoreTokens()) {
				currentSubj = nextToken + "/" + st.nextToken("");
				matches = filterMatches(currentSubj, matches, getFirstMatch);
				continue;
			}
			// Passing whether tokens remain lets path steps without values stay in the frontier
			// until the last token.
			matches = expandMatches(nextToken, matches, st.hasMoreTokens(), getFirstMatch);
		}

		return (matches);
	}
	
	/**
	 * For each frontier node, collects the children this token reaches: wildcard children, entries
	 * under a "..." child, and literal children. A literal token reaches literal children by one
	 * map lookup; a wildcard token reaches them through matchSubject.
	 */
	private LinkedList expandMatches (String currentSubj, LinkedList matches, boolean nextTokens, boolean getFirstMatch) {

		String currentWC;
		String currentLiteral;
		TableNode currentTable;
		TableNode table;
		Iterator mi = matches.iterator();
		LinkedList newMatches = new LinkedList();

		while (mi.hasNext()) {
			currentTable = (TableNode)mi.next();
			for (Object o : currentTable.subtable.wildcardChildren.keySet()) {
				currentWC = (String)o;
				if (matchSubject(currentSubj, currentWC)) {
					table = (TableNode)currentTable.subtable.wildcardChildren.get(currentWC);
					Tut.affirm(table != null);
					// Before the last token any node may continue the path; on the last token only
					// nodes with values count, and getFirstMatch returns the first such node
					// alone.
					if (nextTokens || table.value != null) {
						newMatches.add(table);
						if (!nextTokens && getFirstMatch)
							return (newMatches);
					}
				}
			}

			if (currentTable.subtable.multiLevelChild != null) {
				// These are the full names of valued entries below the "..." child, each starting
				// with "/". Each is tested against this single token and then fetched with
				// findElement.
				for (Object o : currentTable.subtable.multiLevelChild.subtable.getSubjectNames()) {
					currentLiteral = (String)o;
					if (matchSubject(currentSubj, currentLiteral)) {
						table = currentTable.subtable.multiLevelChild.subtable.findElement(currentLiteral);
						Tut.affirm(table != null);
						if (nextTokens || table.value != null) {
							newMatches.add(table);
							if (!nextTokens && getFirstMatch)
								return (newMatches);
						}
					}
				}
				
				// A valued "..." absorbs this token. With "a/..." stored and subject "a/b/c",
				// token "b" yields the synthetic node below, and on "c" its copied multiLevelChild
				// is added as the match.
				if ((currentTable.subtable.multiLevelChild.value != null)) {
					if (!nextTokens) {
						newMatches.add(currentTable.subtable.multiLevelChild);
						if (getFirstMatch)
							return (newMatches);
					} else {
						// The synthetic node is placed in no map. It only carries the same "..."
						// child forward so that "..." can absorb the next token too.
						table = new TableNode(this, currentTable.value);
						table.subtable.multiLevelChild = currentTable.subtable.multiLevelChild;
						newMatches.add(table);
					}
				}
			}

			// A token that is itself a pattern, as when put looks for entries a new wildcard
			// pattern covers, must test each literal child rather than look one up.
			if (hasWildcard(currentSubj)) {
				for (Object o : currentTable.subtable.literalChildren.keySet()) {
					currentLiteral = (String)o;
					if (matchSubject(currentSubj, currentLiteral)) {
						table = (TableNode)currentTable.subtable.literalChildren.get(currentLiteral);
						Tut.affirm(table != null);
						if (nextTokens || table.value != null){
							newMatches.add(table);
							if (!nextTokens && getFirstMatch) 
								return(newMatches);
						}
					}
				}
			} else {
				table = (TableNode)currentTable.subtable.literalChildren.get(currentSubj);
				if (table != null) {
					if (nextTokens || table.value != null) { 
						newMatches.add(table);
						if  (!nextTokens && getFirstMatch)
							return (newMatches);
					}
				}
			}
		}
		/* terminate all multi-level subjects */
		if (currentSubj.equals("...") && (newMatches.size() > 0)) {
			// The repeat passes nextTokens as false, so only children holding values are added.
			newMatches.addAll(expandMatches(currentSubj, newMatches, false, getFirstMatch));
		}
		return (newMatches);
	}

	public Set keySet() {
		return (new HashSet(getSubjectNames()));
	}

	Collection getSubjectNames() {
		return(collectSubjectNames("/"));
	}

	/**
	 * Recurses with prefix extended by each child's token, so a "..." child below "a" is named
	 * "/a/...".
	 */
	private Collection collectSubjectNames (String prefix) {

		Iterator it1 = wildcardChildren.keySet().iterator();
		Iterator it2 = literalChildren.keySet().iterator();
		String subjName;
		TableNode element;
		HashSet hashSet;

		hashSet = new HashSet();

		while (it1.hasNext()) {
			subjName = (String)it1.next();
			element = (TableNode)wildcardChildren.get(subjName);
			// Every node held in a map keeps a non-null subtable. remove nulls a subtable only
			// while also dropping that node from its map.
			Tut.affirm(element.subtable != null);
			hashSet.addAll(element.subtable.collectSubjectNames(prefix + subjName + "/"));
			if (element.value != null)
				hashSet.add(prefix + subjName);
		}

		while (it2.hasNext()) {
			subjName = (String)it2.next();
			element = (TableNode)literalChildren.get(subjName);
			Tut.affirm(element.subtable != null);
			hashSet.addAll(element.subtable.collectSubjectNames(prefix + subjName + "/"));
			if (element.value != null)
				hashSet.add(prefix + subjName);
		}

		if (multiLevelChild != null) {
			if (multiLevelChild.value != null)
				hashSet.add(prefix + "...");
			Tut.affirm(multiLevelChild.subtable != null);
			hashSet.addAll(multiLevelChild.subtable.collectSubjectNames(prefix + "..." + "/"));
		}

		return (hashSet);
	}

	/**
	 * Finds the deepest existing node. If the whole path exists, it stores the value there;
	 * otherwise it builds the missing levels and links the new node with every stored pattern it
	 * matches.
	 */
	public Object put (String subject, Object value) {
		TableNode currentNode;
		ElementLookup elementLookup;
		boolean done = false;
		HashMap children;
		Iterator li;
		Iterator it;
		String pathThusFar;
		LinkedList matches;

		elementLookup = getLowestElement(subject, null);

		Tut.affirm(elementLookup.remainder != null || elementLookup.element != null, 
				"Remainder and element both null after getLowestElement");

		if (elementLookup.remainder == null) {
			// parents is recomputed each time, leaving out the node itself, which matches once it
			// has a value. Back-links are added only when the node had no value, so a repeated put
			// does not add them twice.
			elementLookup.element.parents = findMatches(subject, false);
			elementLookup.element.parents.remove(elementLookup.element);
			if (elementLookup.element.value == null) {
				li = elementLookup.element.parents.iterator();
				while (li.hasNext()) {
					((TableNode)li.next()).parents.add(elementLookup.element);
				}
			}
			elementLookup.element.value = value;
			return (elementLookup.element);
		}

		StringTokenizer st = new StringTokenizer(elementLookup.remainder, "/");
		String nextToken;
		matches = new LinkedList();
		TableNode match;

		// Nothing on this path exists yet. A seed wrapping this table makes the first new child
		// land in this table's maps.
		if (elementLookup.element == null) {
			currentNode = new TableNode(this, null);
			currentNode.subtable = this;
			pathThusFar = "";
		} else {
			currentNode = elementLookup.element;
			// pathThusFar is the prefix already stored, e.g. "a/b" for subject "a/b/c/d" with
			// remainder "/c/d".
			pathThusFar = subject.substring(0, subject.length() - elementLookup.remainder.length());
		}

		while (!done) {
			nextToken = st.nextToken();
			pathThusFar = pathThusFar + "/" + nextToken;
			boolean multiLevel = nextToken.equals("...");
				// For "..." the chosen map goes unused, since that child is stored in
				// multiLevelChild.
				if (hasWildcard(nextToken))
					children = currentNode.subtable.wildcardChildren;
				else
					children = currentNode.subtable.literalChildren;
			
			// Intermediate tokens become path steps without values. matches is still empty here,
			// so those steps start with no parents.
			if (st.hasMoreTokens()) {	
				ElementLookup childLookup = currentNode.subtable.resolvePath(nextToken);
				if (childLookup.element == null) {
					if (multiLevel) {
						currentNode.subtable.multiLevelChild = new TableNode(this, null, matches);
						currentNode = currentNode.subtable.multiLevelChild;
					} else {
						currentNode = new TableNode(this, null, matches);
					}

					if (!multiLevel)
						Tut.affirm(children.put(nextToken, currentNode) == null);
				} else {
					currentNode = childLookup.element;
				}

			} else {
				// findMatches runs before the new node is linked in, so the node is never among
				// its own matches.
				matches = findMatches(pathThusFar, false);
				match = null;
				it = matches.iterator();
				if (multiLevel) {
					currentNode.subtable.multiLevelChild = new TableNode(this, value, matches);
					match = currentNode.subtable.multiLevelChild;
				} else {
					match = new TableNode(this, value, matches);
				}
				// Each match records the new node in turn, keeping the links two-sided.
				while (it.hasNext()) {
					((TableNode)it.next()).parents.add(match);
				}

				if (!multiLevel) {
					children.put(nextToken, match);
				}
				done = true;
			}
		}
		// For a new path, this is the deepest node that already existed, or null when even the
		// first level was new.
		return (elementLookup.element);
	}

	/**
	 * Follows the subject level by level, clears the value at the end, then prunes branches on the
	 * way back up.
	 */
	public Object remove (String subject) {

		ElementLookup result = resolvePath(subject);
		if (result.element == null) 
			return (null);

		if (result.remainder != null) {
			Object value = result.element.subtable.remove(result.remainder);
			// A child with no value and nothing valued below it is dropped. Its subtable is nulled
			// together with its map removal, which keeps the invariant collectSubjectNames relies
			// on.
			if ((result.element.value == null) && (result.element.subtable.size() == 0)) {
				StringTokenizer st2 = new StringTokenizer(subject, "/");
				String firstToken = st2.nextToken();
				result.element.subtable = null;
				if (firstToken.equals("...")) {
					multiLevelChild = null;
				} else if (hasWildcard(firstToken)) {
					wildcardChildren.remove(firstToken);
				}
				literalChildren.remove(firstToken);
			}
			return(value);
		}

		// A path step without a value is left in place, and null is returned.
		if (result.element.value != null) {
			// Only the other side of each link is cleared. This node's own list is recomputed by
			// put if the pattern is stored again.
			Iterator li = result.element.parents.iterator();
			while (li.hasNext()) {
				((TableNode)li.next()).parents.remove(result.element);
			}

			Object oldValue = result.element.value;
			result.element.value = null;
			if (result.element.subtable.size() == 0) {
				result.element.subtable = null;
				// A null remainder means the subject was one token, and stripping its leading
				// slashes yields the map key.
				if (stripLeadingSlashes(subject).equals("...")) {
					multiLevelChild = null;
					return(oldValue);
				} else {
					if (hasWildcard(subject)) 
						wildcardChildren.remove(stripLeadingSlashes(subject));
					else
						literalChildren.remove(stripLeadingSlashes(subject));
					return(oldValue);
				}
			}

			return(oldValue);
		}
		return null;
	}

	/**
	 * Counts nodes holding values by walking the whole tree on every call, and remove calls it
	 * after each removal.
	 */
	public int size() {
		Iterator it1 = wildcardChildren.keySet().iterator();
		Iterator it2 = literalChildren.keySet().iterator();
		TableNode element;
		int size = 0;

		while (it1.hasNext()) {
			element = (TableNode)wildcardChildren.get((String)it1.next());
			if (element.value != null)
				size++;
			Tut.affirm(element.subtable != null, "In SubjectTable.size():  Element table is null");
			size += element.subtable.size();
		}

		while (it2.hasNext()) {
			element = (TableNode)literalChildren.get((String)it2.next());
			if (element.value != null)
				size++;
			Tut.affirm(element.subtable != null, "In SubjectTable.size():  Element table is null");
			size += element.subtable.size();
		}

		if (multiLevelChild != null) {
			if (multiLevelChild.value != null)
				size++;
			Tut.affirm(multiLevelChild.subtable != null, "In SubjectTable.size():  Element table is null");
			size += multiLevelChild.subtable.size();
		}
		return(size);
	}

	public boolean subjectMatches(String subject) {
		TableNode e = findElement(subject);
		if  ((e != null) && (e.value != null))
			return(true);
		LinkedList lst;
		lst = findMatches(subject, true);
		if (lst.size() > 0)
			return(true);
		return(false);
	}

	Collection getValues() {
		Iterator it1 = wildcardChildren.keySet().iterator();
		Iterator it2 = literalChildren.keySet().iterator();
		TableNode element;
		HashSet hashSet;

		hashSet = new HashSet();

		while (it1.hasNext()) {
			element = (TableNode)wildcardChildren.get((String)it1.next());
			Tut.affirm(element.subtable != null);
			hashSet.addAll(element.subtable.getValues());
			if (element.value != null)
				hashSet.add(element.value);
		}

		while (it2.hasNext()) {
			element = (TableNode)literalChildren.get((String)it2.next());
			Tut.affirm(element.subtable != null);
			hashSet.addAll(element.subtable.getValues());
			if (element.value != null)
				hashSet.add(element.value);
		}

		if (multiLevelChild != null) {
			if (multiLevelChild.value != null)
				hashSet.add(multiLevelChild.value);
			Tut.affirm(multiLevelChild.subtable != null);
			hashSet.addAll(multiLevelChild.subtable.getValues());		
		}
		return (hashSet);
	}

	/**
	 * Tests each name stored under each frontier node against the joined "..." pattern. Only
	 * valued entries have names, so every node returned holds a value, and getFirstMatch returns
	 * after the first.
	 */
	private LinkedList filterMatches(String currentSubj, LinkedList matches, boolean getFirstMatch) {
	
		String currentLiteral;
		TableNode currentTable;
		Iterator mi = matches.iterator();
		LinkedList newMatches = new LinkedList();

			while (mi.hasNext()) {
				currentTable = (TableNode)mi.next();
				for (Object o : currentTable.subtable.getSubjectNames()) {
					currentLiteral = (String)o;
					if (SubjectUtil.matchSubject(currentSubj, currentLiteral)) {
						newMatches.add(currentTable.subtable.findElement(currentLiteral));
						if (getFirstMatch)
							return(newMatches);
					}
				}
			}
			return(newMatches);
		}
}
