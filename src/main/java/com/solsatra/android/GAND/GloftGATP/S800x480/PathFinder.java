/*
 * Runs an A* search on a grid of flag bytes, where a cell is impassable if its flags share any bit
 * with blockMask. findPathFull resets the per-node arrays and keeps the open set as a doubly
 * linked list sorted by g+h (openHead, openNext, openPrev). It closes a node by setting its gCost
 * to -1 and stops once the goal is taken from the list. The route is then walked back through
 * parent into path, target first, as full-grid indices that getX and getY decode with width.
 * Nothing here allocates the arrays or sets width, height, the costs or neighborCount, so these
 * must be set before a search.
 */
package com.solsatra.android.GAND.GloftGATP.S800x480;

final class PathFinder {
    /**
     * Any overlap between this mask and a cell's flags blocks that cell.
     */
    int blockMask;
    /**
     * Added to a step's cost when its direction index differs from the current heading.
     */
    int turnPenalty;
    /**
     * Indexed as width*y+x over the whole grid, not the search area.
     */
    byte[] cellFlags;
    /**
     * Estimated remaining cost per node, indexed by the area-local node index.
     */
    short[] hCost;
    /**
     * Cost so far per node, where -1 means closed; it is stored as short, so totals above 32767
     * wrap.
     */
    short[] gCost;
    int height;
    /**
     * Index of the last entry in path, which is -1 when no path was found, so getPathLength gives
     * 0.
     */
    int lastIndex;
    /**
     * With 4 only straight moves and a Manhattan estimate are used; with more, diagonals and an
     * octile estimate are used.
     */
    int neighborCount;
    // (dx, dy) pairs: four straight directions followed by four diagonals
    private static int[] neighborOffsets;
    /**
     * Area-local index of the cheapest open node, or -1 when the open list is empty.
     */
    int openHead;
    short[] openNext;
    short[] openPrev;
    /**
     * Predecessor of each node in area-local indices; -1 marks the start.
     */
    short[] parent;
    short[] path;
    int straightCost;
    int diagonalCost;
    boolean searchDone;
    /**
     * Full-grid width used by cellIndex, getX and getY.
     */
    int width;

    static {
        // Straight entries 0 to 3 are up, down, left and right, matching the heading values 0 to 3
        // set during the search.
        PathFinder.neighborOffsets = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    }

    public PathFinder() {
        this.searchDone = false;
    }

    // Inserts a node into the open list, kept sorted by total cost
    private void addToOpenList(int node) {
        // Walks from the head to the first node with a strictly larger total and links the new
        // node before it, so nodes with equal totals stay in insertion order.
        if(this.openHead != -1) {
            int total = this.gCost[node] + this.hCost[node];
            for(int other = this.openHead; other != -1; other = this.openNext[other]) {
                if(total < this.gCost[other] + this.hCost[other]) {
                    if(this.openPrev[other] == -1) {
                        this.openHead = node;
                    }
                    else {
                        this.openNext[this.openPrev[other]] = (short)node;
                    }

                    this.openPrev[node] = this.openPrev[other];
                    this.openNext[node] = (short)other;
                    this.openPrev[other] = (short)node;
                    return;
                }

                // No larger total was found, so the node goes at the tail.
                if(this.openNext[other] == -1) {
                    this.openNext[other] = (short)node;
                    this.openPrev[node] = (short)other;
                    return;
                }
            }
        }
        else {
            // An empty list makes the node the head; its links are already -1 from the reset or
            // from removeFromOpenList.
            this.openHead = node;
        }
    }

    private int cellIndex(int x, int y) {
        return this.width * y + x;
    }

    final int getPathLength() {
        GLLib.traceCall();
        return this.lastIndex + 1;
    }

    /**
     * Unlinks the node and clears both links, which is also how findPathFull tells that a node is
     * not open; on a node that is not in the list it only clears links.
     */
    private void removeFromOpenList(int node) {
        if(this.openNext[node] != -1) {
            this.openPrev[this.openNext[node]] = this.openPrev[node];
        }

        if(this.openHead == node) {
            this.openHead = this.openNext[node];
        }
        else if(this.openPrev[node] != -1) {
            this.openNext[this.openPrev[node]] = this.openNext[node];
        }

        this.openPrev[node] = -1;
        this.openNext[node] = -1;
    }

    final void findPath(int startX, int startY, int direction, int targetX, int targetY) {
        // Searches the whole grid, with origin 0,0 and the full width and height as the area.
        this.findPathFull(startX, startY, direction, targetX, targetY, 0, 0, this.width, this.height);
    }

    // A* search inside the given area; the resulting path is stored from target back to start
    final void findPathFull(int startX, int startY, int direction, int targetX, int targetY, int originX, int originY, int areaWidth, int areaHeight) {
        GLLib.traceCall();
        // Only the first maxNodes entries are reset, so areaWidth*areaHeight must fit within that
        // and every array must be at least that long.
        for(int i = 0; i < GameSettings.maxNodes; ++i) {
            this.parent[i] = -1;
            this.openPrev[i] = -1;
            this.openNext[i] = -1;
            this.gCost[i] = 0;
            this.hCost[i] = 0;
            this.path[i] = 0;
        }

        this.openHead = -1;
        // Area-local index: start (12,7) with origin (10,5) and areaWidth 8 gives 2 + 2*8 = 18.
        int current = startX - originX + (startY - originY) * areaWidth;
        int goalX = targetX - originX;
        int goalY = targetY - originY;
        // The start node is never added to the list, so the first removeFromOpenList only clears
        // its links.
        while(current != -1) {
            this.removeFromOpenList(current);
            short currentCost = this.gCost[current];
            // The node's cost is kept in currentCost before -1 marks it closed.
            this.gCost[current] = -1;
            this.hCost[current] = -1;
            int currentX = current % areaWidth;
            int currentY = current / areaWidth;
            // Leaving the loop with current at the goal lets path reconstruction start from there.
            if(currentX == goalX && currentY == goalY) {
                break;
            }

            for(int dir = 0; dir < this.neighborCount; ++dir) {
                int nextX = currentX + PathFinder.neighborOffsets[dir << 1];
                int nextY = currentY + PathFinder.neighborOffsets[(dir << 1) + 1];
                if(nextX >= 0 && nextX < areaWidth && nextY >= 0 && nextY < areaHeight) {
                    int next = nextY * areaWidth + nextX;
                    // Closed neighbours are skipped; unseen nodes still hold 0 from the reset.
                    if(this.gCost[next] != -1) {
                        // Directions 4 to 7 are the diagonals.
                        int stepCost = dir >= 4 ? this.diagonalCost : this.straightCost;
                        int fromX = current % areaWidth;
                        int fromY = current / areaWidth;
                        // diagonal moves may not cut past a blocked corner
                        if(dir == 4) {
                            // Dir 4 moves by (-1,-1), so the cells to the left and above the
                            // current cell must both be open; dirs 5, 6 and 7 mirror this for
                            // up-right, down-left and down-right.
                            if((this.cellFlags[this.cellIndex(fromX - 1 + originX, fromY + originY)] & this.blockMask) != 0) {
                                continue;
                            }

                            if((this.cellFlags[this.cellIndex(fromX + originX, fromY - 1 + originY)] & this.blockMask) != 0) {
                                continue;
                            }
                        }
                        else if(dir == 5) {
                            if((this.cellFlags[this.cellIndex(fromX + 1 + originX, fromY + originY)] & this.blockMask) != 0) {
                                continue;
                            }

                            if((this.cellFlags[this.cellIndex(fromX + originX, fromY - 1 + originY)] & this.blockMask) != 0) {
                                continue;
                            }
                        }
                        else if(dir == 6) {
                            if((this.cellFlags[this.cellIndex(fromX - 1 + originX, fromY + originY)] & this.blockMask) != 0) {
                                continue;
                            }

                            if((this.cellFlags[this.cellIndex(fromX + originX, fromY + 1 + originY)] & this.blockMask) != 0) {
                                continue;
                            }
                        }
                        else if(dir == 7) {
                            if((this.cellFlags[this.cellIndex(fromX + 1 + originX, fromY + originY)] & this.blockMask) != 0) {
                                continue;
                            }

                            if((this.cellFlags[this.cellIndex(fromX + originX, fromY + 1 + originY)] & this.blockMask) != 0) {
                                continue;
                            }
                        }

                        if((this.cellFlags[this.cellIndex(nextX + originX, nextY + originY)] & this.blockMask) == 0) {
                            int penalty = 0;
                            // After the first step the heading is always 0 to 3, so every diagonal
                            // step pays the penalty.
                            if(direction != dir) {
                                penalty = this.turnPenalty;
                            }

                            // Example: straightCost 10, currentCost 20 and a turn of 5 give
                            // newCost 35.
                            int newCost = stepCost + currentCost + penalty;
                            int estimate;
                            if(this.neighborCount == 4) {
                                estimate = (Math.abs(nextX - goalX) + Math.abs(nextY - goalY)) * this.straightCost;
                            }
                            else {
                                int distX = Math.abs(nextX - goalX);
                                int distY = Math.abs(nextY - goalY);
                                // Octile estimate: with diagonalCost 14, straightCost 10, distX 3
                                // and distY 5 it gives 14*3 + 2*10 = 62.
                                estimate = distX <= distY ? this.diagonalCost * distX + (distY - distX) * this.straightCost : distY * this.diagonalCost + (distX - distY) * this.straightCost;
                            }

                            // A node with no links that is not the head has not been seen, so it
                            // gets its parent and costs and is inserted.
                            if(this.openPrev[next] == -1 && this.openNext[next] == -1 && this.openHead != next) {
                                this.parent[next] = (short)current;
                                this.gCost[next] = (short)newCost;
                                this.hCost[next] = (short)estimate;
                                this.addToOpenList(next);
                            }
                            else if(this.gCost[next] > newCost) {
                                this.parent[next] = (short)current;
                                this.gCost[next] = (short)newCost;
                                this.removeFromOpenList(next);
                                this.addToOpenList(next);
                            }
                        }
                    }
                }
            }

            // The cheapest open node is expanded next; -1 means the list is empty and the goal is
            // unreachable.
            current = this.openHead;
            if(current != -1) {
                // The heading is taken from the new node's move from its parent, with x checked
                // first, so diagonals count as left (2) or right (3). For example, parent (3,4)
                // and current (2,3) give 2.
                if(current % areaWidth != this.parent[current] % areaWidth) {
                    direction = current % areaWidth <= this.parent[current] % areaWidth ? 2 : 3;
                }
                else if(current / areaWidth != this.parent[current] / areaWidth) {
                    direction = current / areaWidth < this.parent[current] / areaWidth ? 0 : 1;
                }
                else {
                    direction = 0;
                }
            }
        }

        // No route was found: the path is empty.
        if(current == -1) {
            this.lastIndex = -1;
            return;
        }

        this.lastIndex = 0;
        // Walks parents from the goal until it reaches the start's -1, turning each local index
        // back into a full-grid index by adding the origin.
        while(current != -1) {
            this.path[this.lastIndex++] = (short)this.cellIndex(current % areaWidth + originX, current / areaWidth + originY);
            current = this.parent[current];
        }

        // The walk leaves lastIndex one past the last entry; after this step path[lastIndex] is
        // the start and path[0] is the target.
        --this.lastIndex;
    }

    final short[] getPath() {
        // Returns the internal array itself, which holds entries only up to lastIndex.
        return this.path;
    }

    final int getX(int index) {
        GLLib.traceCall();
        // Path entries are full-grid indices, so x is the remainder by width and y is the
        // quotient.
        return this.path[index] % this.width;
    }

    final int getY(int index) {
        GLLib.traceCall();
        return this.path[index] / this.width;
    }

    final void setBlockMask(int mask) {
        this.blockMask = mask;
    }

    /**
     * Copies count cells into path; a count of 0 leaves lastIndex at -1, which is an empty path.
     */
    final void setPath(short[] cells, int count) {
        System.arraycopy(cells, 0, this.path, 0, count);
        this.lastIndex = count - 1;
    }
}
