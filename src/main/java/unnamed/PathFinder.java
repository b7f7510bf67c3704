/*
 * Finds a route between two grid cells by best-first search. findPath seeds the open heap with the
 * start, then repeatedly moves the node with the lowest estimate to the closed list and pushes or
 * improves its walkable neighbours. It stops as soon as the target is open or the heap empties.
 * The route is then rebuilt by following the stored parent coordinates from the target back to the
 * start through both lists. The arrays and counts are instance fields reset by each findPath call,
 * so calls on one instance must not overlap.
 */
package unnamed;

/**
 * A* search on a grid with eight neighbours. Nodes are stored as rows of
 * {x, y, parentX, parentY, cost, estimate}; the open list is a binary min-heap
 * on the estimate, indexed from 1.
 */
public class PathFinder {
	/**
	 * Row 0 is left unused so that the heap children of row n are rows 2n and 2n+1. openCount is
	 * the index of the last live row.
	 */
	private int[][] openList;
	/**
	 * Holds the expanded nodes in order of expansion, also starting at index 1. Lookups scan this
	 * list linearly.
	 */
	private int[][] closedList;
	private int openCount;
	private int closedCount;

    public PathFinder() {
        // Initial capacities are 16 and 32 rows, and each list doubles when it fills.
        this.openList = new int[16][6];
        this.closedList = new int[32][6];
    }
    
    /**
     * Exchanges all six fields of two heap rows one at a time, so the row arrays themselves stay
     * in place.
     */
    private void swapNodes(int a, int b) {
		int temp = openList[a][0];
		openList[a][0] = openList[b][0];
		openList[b][0] = temp;
		
		temp = openList[a][1];
		openList[a][1] = openList[b][1];
		openList[b][1] = temp;
		
		temp = openList[a][2];
		openList[a][2] = openList[b][2];
		openList[b][2] = temp;
		
		temp = openList[a][3];
		openList[a][3] = openList[b][3];
		openList[b][3] = temp;
		
		temp = openList[a][4];
		openList[a][4] = openList[b][4];
		openList[b][4] = temp;
		
		temp = openList[a][5];
		openList[a][5] = openList[b][5];
		openList[b][5] = temp;
	}

	/**
	 * Appends a node after the last heap row, then sifts it up while its parent has a larger
	 * estimate in column 5. Fields are stored as given, so the start call puts the target
	 * coordinates in the parent columns 2 and 3.
	 */
	private void pushOpen(int posX, int posY, int nextX, int nextY, int g, int f) {
		openCount++;
		
		// The array grows before the write, because index openCount would be out of range once it
		// equals the length. With length 16 and openCount 16, the array becomes 32 rows with rows
		// 0 to 15 copied over.
		if (openCount == openList.length) {
			int[][] newList = new int[openList.length << 1][6];
			System.arraycopy(openList, 0, newList, 0, openCount);
			openList = newList;
		}

		openList[openCount][0] = posX;
		openList[openCount][1] = posY;
		openList[openCount][2] = nextX;
		openList[openCount][3] = nextY;
		openList[openCount][4] = g;
		openList[openCount][5] = f;

		// Sift the new node up the heap
		if (openCount != 1) {
			int n = openCount;
			int p = n >> 1;
		
			// When n reaches 1, p is 0, and row 0 is never written. Estimates are never negative,
			// so the comparison fails there and the climb stops at the root.
			while (openList[p][5] > openList[n][5]) {
				swapNodes(p, n);
				n = p;
				p >>= 1;
			}
		}
	}

	/**
	 * Scans the live heap rows for a coordinate and returns its index. It returns 0 when the
	 * coordinate is absent, which works as a not-found marker because live rows start at 1.
	 */
	private int findOpen(int posX, int posY) {
		for (int i = 1; i <= openCount; i++) {
			if (openList[i][0] == posX && openList[i][1] == posY) {
				return i;
			}
		}
		
		return 0;
	}

	/** Overridden by subclasses to report which tiles can be entered. */
	protected boolean isWalkable(int tx, int ty) {
		// By default every cell is blocked. The start then has no neighbours to expand, the heap
		// empties and findPath returns null.
		return false;
	}

	/**
	 * Manhattan distance: from (2,3) to (5,1) it gives 3 + 2 = 5.
	 */
	private static int heuristic(int x1, int y1, int tx, int ty) {
		
		return Math.abs(tx - x1) + Math.abs(ty - y1);
	}
    
    /**
     * Same linear scan as findOpen, over the closed list; 0 means the coordinate was never
     * expanded.
     */
    private int findClosed(int posX, int posY) {
		for (int i = 1; i <= closedCount; i++) {
			if (closedList[i][0] == posX && closedList[i][1] == posY) {
				return i;
			}
		}
		
		return 0;
	}

	/**
	 * Returns the cells from the target back toward the start as {x, y} pairs, with the target
	 * first and the start itself left out. Adjacent start and target give one entry. It returns
	 * null when the heap empties before the target is opened.
	 */
	public final int[][] findPath(int startX, int startY, int targetX, int targetY) {
    	if (startX != targetX || startY != targetY) {
			openCount = 0;
			closedCount = 0;
			
			// The start node has cost 0, and its estimate equals its distance to the target.
			pushOpen(startX, startY, targetX, targetY, 0, heuristic(startX, startY, targetX, targetY) + 0);
			
			// Holds a copy of the root, because the root is overwritten by the last heap row
			// during the pop.
			int[] lowestNode = new int[6];
			while(openCount > 0) {
				lowestNode[0] = openList[1][0];
				lowestNode[1] = openList[1][1];
				lowestNode[2] = openList[1][2];
				lowestNode[3] = openList[1][3];
				lowestNode[4] = openList[1][4];
				lowestNode[5] = openList[1][5];
				
				// Pop: copy the last row into the root, shrink the heap, then sift down. The
				// post-decrement in the final index reads the old last row and shrinks the count
				// in one step. With a single row, the heap simply becomes empty.
				if (openCount != 1) {
					openList[1][0] = openList[openCount][0];
					openList[1][1] = openList[openCount][1];
					openList[1][2] = openList[openCount][2];
					openList[1][3] = openList[openCount][3];
					openList[1][4] = openList[openCount][4];
					openList[1][5] = openList[openCount--][5];
					
					// Sift the moved node down the heap
					int n = 1;
					// If n has only a left child (2n equals openCount), one comparison decides.
					// Otherwise the loop stops once n is no larger than both children, and if not
					// it swaps n with the smaller child, taking the left one on ties.
					while ((n << 1) <= openCount) {
						if ((n << 1) == openCount) {
							if (openList[n][5] > openList[n << 1][5]) {
								swapNodes(n, n << 1);
							}
							
							break;
						}
						
						if (openList[n][5] <= openList[n << 1][5] && openList[n][5] <= openList[(n << 1) + 1][5]) {
							break;
						}
						
						int child = openList[n << 1][5] <= openList[(n << 1) + 1][5] ? n << 1 : n * 2 + 1;
						swapNodes(child, n);
						n = child;
					}
				} else {
					openCount--;
				}
				
				closedCount++;
				
				// Same doubling as in pushOpen, applied to the closed list before row closedCount
				// is written.
				if (closedCount == closedList.length) {
					int[][] newList = new int[closedList.length << 1][6];
					System.arraycopy(closedList, 0, newList, 0, closedCount);
					closedList = newList;
				}
				
				closedList[closedCount][0] = lowestNode[0];
				closedList[closedCount][1] = lowestNode[1];
				closedList[closedCount][2] = lowestNode[2];
				closedList[closedCount][3] = lowestNode[3];
				closedList[closedCount][4] = lowestNode[4];
				closedList[closedCount][5] = lowestNode[5];
				
				// All eight neighbours follow the same rule, diagonals first and then straight
				// moves, each costing 1. A blocked or closed neighbour is skipped. One not yet
				// open is pushed with cost plus one and estimate cost plus distance. An open one
				// whose new cost is lower has its cost, estimate and parent rewritten in place.
				if (isWalkable(lowestNode[0] + 1, lowestNode[1] + 1) && findClosed(lowestNode[0] + 1, lowestNode[1] + 1) == 0) {
					if (findOpen(lowestNode[0] + 1, lowestNode[1] + 1) == 0) {
						pushOpen(lowestNode[0] + 1, lowestNode[1] + 1, lowestNode[0], lowestNode[1], lowestNode[4] + 1, heuristic(lowestNode[0] + 1, lowestNode[1] + 1, targetX, targetY) + (lowestNode[4] + 1));
					} else if (findOpen(lowestNode[0] + 1, lowestNode[1] + 1) != 0 && lowestNode[4] + 1 < openList[findOpen(lowestNode[0] + 1, lowestNode[1] + 1)][4]) {
						openList[findOpen(lowestNode[0] + 1, lowestNode[1] + 1)][4] = lowestNode[4] + 1;
						// The estimate is recomputed from the lowered cost: cost 4 at distance 3
						// from the target gives 7.
						openList[findOpen(lowestNode[0] + 1, lowestNode[1] + 1)][5] = openList[findOpen(lowestNode[0] + 1, lowestNode[1] + 1)][4] + heuristic(openList[findOpen(lowestNode[0] + 1, lowestNode[1] + 1)][0], openList[findOpen(lowestNode[0] + 1, lowestNode[1] + 1)][1], targetX, targetY);
						openList[findOpen(lowestNode[0] + 1, lowestNode[1] + 1)][2] = lowestNode[0];
						openList[findOpen(lowestNode[0] + 1, lowestNode[1] + 1)][3] = lowestNode[1];
					}
				}
				
				if (isWalkable(lowestNode[0] + 1, lowestNode[1] - 1) && findClosed(lowestNode[0] + 1, lowestNode[1] - 1) == 0) {
					if (findOpen(lowestNode[0] + 1, lowestNode[1] - 1) == 0) {
						pushOpen(lowestNode[0] + 1, lowestNode[1] - 1, lowestNode[0], lowestNode[1], lowestNode[4] + 1, heuristic(lowestNode[0] + 1, lowestNode[1] - 1, targetX, targetY) + (lowestNode[4] + 1));
					} else if (findOpen(lowestNode[0] + 1, lowestNode[1] - 1) != 0 && lowestNode[4] + 1 < openList[findOpen(lowestNode[0] + 1, lowestNode[1] - 1)][4]) {
						openList[findOpen(lowestNode[0] + 1, lowestNode[1] - 1)][4] = lowestNode[4] + 1;
						openList[findOpen(lowestNode[0] + 1, lowestNode[1] - 1)][5] = openList[findOpen(lowestNode[0] + 1, lowestNode[1] - 1)][4] + heuristic(openList[findOpen(lowestNode[0] + 1, lowestNode[1] - 1)][0], openList[findOpen(lowestNode[0] + 1, lowestNode[1] - 1)][1], targetX, targetY);
						openList[findOpen(lowestNode[0] + 1, lowestNode[1] - 1)][2] = lowestNode[0];
						openList[findOpen(lowestNode[0] + 1, lowestNode[1] - 1)][3] = lowestNode[1];
					}
				}
				
				if (isWalkable(lowestNode[0] - 1, lowestNode[1] - 1) && findClosed(lowestNode[0] - 1, lowestNode[1] - 1) == 0) {
					if (findOpen(lowestNode[0] - 1, lowestNode[1] - 1) == 0) {
						pushOpen(lowestNode[0] - 1, lowestNode[1] - 1, lowestNode[0], lowestNode[1], lowestNode[4] + 1, heuristic(lowestNode[0] - 1, lowestNode[1] - 1, targetX, targetY) + (lowestNode[4] + 1));
					} else if (findOpen(lowestNode[0] - 1, lowestNode[1] - 1) != 0 && lowestNode[4] + 1 < openList[findOpen(lowestNode[0] - 1, lowestNode[1] - 1)][4]) {
						openList[findOpen(lowestNode[0] - 1, lowestNode[1] - 1)][4] = lowestNode[4] + 1;
						openList[findOpen(lowestNode[0] - 1, lowestNode[1] - 1)][5] = openList[findOpen(lowestNode[0] - 1, lowestNode[1] - 1)][4] + heuristic(openList[findOpen(lowestNode[0] - 1, lowestNode[1] - 1)][0], openList[findOpen(lowestNode[0] - 1, lowestNode[1] - 1)][1], targetX, targetY);
						openList[findOpen(lowestNode[0] - 1, lowestNode[1] - 1)][2] = lowestNode[0];
						openList[findOpen(lowestNode[0] - 1, lowestNode[1] - 1)][3] = lowestNode[1];
					}
				}
				
				if (isWalkable(lowestNode[0] - 1, lowestNode[1] + 1) && findClosed(lowestNode[0] - 1, lowestNode[1] + 1) == 0) {
					if (findOpen(lowestNode[0] - 1, lowestNode[1] + 1) == 0) {
						pushOpen(lowestNode[0] - 1, lowestNode[1] + 1, lowestNode[0], lowestNode[1], lowestNode[4] + 1, heuristic(lowestNode[0] - 1, lowestNode[1] + 1, targetX, targetY) + (lowestNode[4] + 1));
					} else if (findOpen(lowestNode[0] - 1, lowestNode[1] + 1) != 0 && lowestNode[4] + 1 < openList[findOpen(lowestNode[0] - 1, lowestNode[1] + 1)][4]) {
						openList[findOpen(lowestNode[0] - 1, lowestNode[1] + 1)][4] = lowestNode[4] + 1;
						openList[findOpen(lowestNode[0] - 1, lowestNode[1] + 1)][5] = openList[findOpen(lowestNode[0] - 1, lowestNode[1] + 1)][4] + heuristic(openList[findOpen(lowestNode[0] - 1, lowestNode[1] + 1)][0], openList[findOpen(lowestNode[0] - 1, lowestNode[1] + 1)][1], targetX, targetY);
						openList[findOpen(lowestNode[0] - 1, lowestNode[1] + 1)][2] = lowestNode[0];
						openList[findOpen(lowestNode[0] - 1, lowestNode[1] + 1)][3] = lowestNode[1];
					}
				}
				
				if (isWalkable(lowestNode[0] + 1, lowestNode[1]) && findClosed(lowestNode[0] + 1, lowestNode[1]) == 0) {
					if (findOpen(lowestNode[0] + 1, lowestNode[1]) == 0) {
						pushOpen(lowestNode[0] + 1, lowestNode[1], lowestNode[0], lowestNode[1], lowestNode[4] + 1, heuristic(lowestNode[0] + 1, lowestNode[1], targetX, targetY) + (lowestNode[4] + 1));
					} else if (findOpen(lowestNode[0] + 1, lowestNode[1]) != 0 && lowestNode[4] + 1 < openList[findOpen(lowestNode[0] + 1, lowestNode[1])][4]) {
						openList[findOpen(lowestNode[0] + 1, lowestNode[1])][4] = lowestNode[4] + 1;
						openList[findOpen(lowestNode[0] + 1, lowestNode[1])][5] = openList[findOpen(lowestNode[0] + 1, lowestNode[1])][4] + heuristic(openList[findOpen(lowestNode[0] + 1, lowestNode[1])][0], openList[findOpen(lowestNode[0] + 1, lowestNode[1])][1], targetX, targetY);
						openList[findOpen(lowestNode[0] + 1, lowestNode[1])][2] = lowestNode[0];
						openList[findOpen(lowestNode[0] + 1, lowestNode[1])][3] = lowestNode[1];
					}
				}
				
				if (isWalkable(lowestNode[0] - 1, lowestNode[1]) && findClosed(lowestNode[0] - 1, lowestNode[1]) == 0) {
					if (findOpen(lowestNode[0] - 1, lowestNode[1]) == 0) {
						pushOpen(lowestNode[0] - 1, lowestNode[1], lowestNode[0], lowestNode[1], lowestNode[4] + 1, heuristic(lowestNode[0] - 1, lowestNode[1], targetX, targetY) + (lowestNode[4] + 1));
					} else if (findOpen(lowestNode[0] - 1, lowestNode[1]) != 0 && lowestNode[4] + 1 < openList[findOpen(lowestNode[0] - 1, lowestNode[1])][4]) {
						openList[findOpen(lowestNode[0] - 1, lowestNode[1])][4] = lowestNode[4] + 1;
						openList[findOpen(lowestNode[0] - 1, lowestNode[1])][5] = openList[findOpen(lowestNode[0] - 1, lowestNode[1])][4] + heuristic(openList[findOpen(lowestNode[0] - 1, lowestNode[1])][0], openList[findOpen(lowestNode[0] - 1, lowestNode[1])][1], targetX, targetY);
						openList[findOpen(lowestNode[0] - 1, lowestNode[1])][2] = lowestNode[0];
						openList[findOpen(lowestNode[0] - 1, lowestNode[1])][3] = lowestNode[1];
					}
				}
				
				if (isWalkable(lowestNode[0], lowestNode[1] + 1) && findClosed(lowestNode[0], lowestNode[1] + 1) == 0) {
					if (findOpen(lowestNode[0], lowestNode[1] + 1) == 0) {
						pushOpen(lowestNode[0], lowestNode[1] + 1, lowestNode[0], lowestNode[1], lowestNode[4] + 1, heuristic(lowestNode[0], lowestNode[1] + 1, targetX, targetY) + (lowestNode[4] + 1));
					} else if (findOpen(lowestNode[0], lowestNode[1] + 1) != 0 && lowestNode[4] + 1 < openList[findOpen(lowestNode[0], lowestNode[1] + 1)][4]) {
						openList[findOpen(lowestNode[0], lowestNode[1] + 1)][4] = lowestNode[4] + 1;
						openList[findOpen(lowestNode[0], lowestNode[1] + 1)][5] = openList[findOpen(lowestNode[0], lowestNode[1] + 1)][4] + heuristic(openList[findOpen(lowestNode[0], lowestNode[1] + 1)][0], openList[findOpen(lowestNode[0], lowestNode[1] + 1)][1], targetX, targetY);
						openList[findOpen(lowestNode[0], lowestNode[1] + 1)][2] = lowestNode[0];
						openList[findOpen(lowestNode[0], lowestNode[1] + 1)][3] = lowestNode[1];
					}
				}
				
				if (isWalkable(lowestNode[0], lowestNode[1] - 1) && findClosed(lowestNode[0], lowestNode[1] - 1) == 0) {
					if (findOpen(lowestNode[0], lowestNode[1] - 1) == 0) {
						pushOpen(lowestNode[0], lowestNode[1] - 1, lowestNode[0], lowestNode[1], lowestNode[4] + 1, heuristic(lowestNode[0], lowestNode[1] - 1, targetX, targetY) + (lowestNode[4] + 1));
					} else if (findOpen(lowestNode[0], lowestNode[1] - 1) != 0 && lowestNode[4] + 1 < openList[findOpen(lowestNode[0], lowestNode[1] - 1)][4]) {
						openList[findOpen(lowestNode[0], lowestNode[1] - 1)][4] = lowestNode[4] + 1;
						openList[findOpen(lowestNode[0], lowestNode[1] - 1)][5] = openList[findOpen(lowestNode[0], lowestNode[1] - 1)][4] + heuristic(openList[findOpen(lowestNode[0], lowestNode[1] - 1)][0], openList[findOpen(lowestNode[0], lowestNode[1] - 1)][1], targetX, targetY);
						openList[findOpen(lowestNode[0], lowestNode[1] - 1)][2] = lowestNode[0];
						openList[findOpen(lowestNode[0], lowestNode[1] - 1)][3] = lowestNode[1];
					}
				}
				
				// The search ends as soon as the target is on the open list, before the target
				// itself is expanded.
				if (findOpen(targetX, targetY) != 0) {
					break;
				}
			}
			
			if (openCount != 0) {
				// Walk the parent links back from the target to the start
				int[][] path = new int[32][2];
				// pathCount is the index of the last filled entry, so -1 means empty and the path
				// holds pathCount + 1 cells.
				int pathCount = -1;
		
				while (openCount > 0) {
					// Each step looks up the current cell in the open list, then in the closed
					// list, records it, and moves targetX and targetY to its parent. For example,
					// going from (0,0) to (2,2) on open ground opens (2,2) from (1,1), whose
					// parent is (0,0), so the result is {(2,2), (1,1)}.
					int openIndex = findOpen(targetX, targetY);
					if (openIndex != 0) {
						pathCount++;
						
						if (pathCount == path.length) {
							int[][] newList = new int[path.length << 1][6];
							System.arraycopy(path, 0, newList, 0, pathCount);
							path = newList;
						}
						
						path[pathCount][0] = openList[openIndex][0];
						path[pathCount][1] = openList[openIndex][1];
						
						targetX = openList[openIndex][2];
						targetY = openList[openIndex][3];
					} else {
						int closedIndex = findClosed(targetX, targetY);
						if (closedIndex == 0) {
							continue;
						}
						
						pathCount++;
						
						if (pathCount == path.length) {
							int[][] newList = new int[path.length << 1][6];
							System.arraycopy(path, 0, newList, 0, pathCount);
							path = newList;
						}
						
						path[pathCount][0] = closedList[closedIndex][0];
						path[pathCount][1] = closedList[closedIndex][1];
						targetX = closedList[closedIndex][2];
						targetY = closedList[closedIndex][3];
					}
					if (targetX == startX && targetY == startY) {
						break;
					}
				}
				
				// Trims the working buffer to exactly pathCount + 1 rows.
				int[][] finalPath = new int[pathCount + 1][2];
				System.arraycopy(path, 0, finalPath, 0, pathCount + 1);
                // Asks the runtime to collect garbage, such as the discarded working buffer,
                // before returning.
                System.gc();
				return finalPath;
			} else {
				return null;
			}
		}
		
		// A start equal to the target returns null without searching, the same result as an
		// unreachable target.
		return null;
    }
}
