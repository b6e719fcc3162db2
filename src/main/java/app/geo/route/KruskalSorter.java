/*
 * Reorders a route by building a minimum spanning tree over its first point and waypoints. Edge
 * weights come from jsonLogger.distanceBetween. Kruskal's algorithm sorts all pairwise edges and
 * joins components through a union-find with path compression and union by rank. It then lists
 * vertices in the order the accepted edges were taken, and turns each vertex back into a marker or
 * waypoint of a new Route.
 */
package app.geo.route;

import app.geo.Coordinate;
import app.geo.marker.Marker;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;

import com.weltatix.gson.GsonException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KruskalSorter implements Sorter {

    public Route findSpanningTree(Route route) {
        // Vertex 0 is the first point and vertices 1..n are the waypoints in order. E counts every
        // pair in the complete graph: with 3 waypoints, V=4 and E=6.
        int V = route.getWaypoints().size() + 1;
        int E = ( (V - 1) * V ) / 2;
        Graph graph = new Graph(V, E);

        // The index in points equals the vertex number used by edges.
        List<Coordinate> points = new ArrayList<>();
        points.add(new Coordinate(route.firstPoint.lat, route.firstPoint.lng));
        for(Waypoint waypoint1 : route.getWaypoints()) {
            points.add(new Coordinate(waypoint1.lat, waypoint1.lng));
        }

        // add all edges
        int k = 0;
        // Each unordered pair i<j gets exactly one slot, so k ends equal to E.
        for (int i = 0; i < V; ++i) {
            for (int j = i + 1; j < V; ++j) {
                graph.edges[k].from = i;
                graph.edges[k].to = j;
                Coordinate i2 = points.get(i);
                Coordinate j2 = points.get(j);
                // The distance is stored in a float field, so weights are compared at float
                // precision.
                graph.edges[k].weight = ActivityLauncher.jsonLogger.distanceBetween(i2.lat, i2.lng, j2.lat, j2.lng);
                k++;

            }
        }

        // runs kruskall's algorithm
        Graph.Edge result[] = new Graph.Edge[graph.nodeCount];  // This will store the resultant MST
        for(int i = 0; i < graph.nodeCount; ++i) {
            result[i] = graph.new Edge();
        }

        // Sort all the edges in non-decreasing order of their weight.
        Arrays.sort(graph.edges);

        // Allocate memory for creating V ssubsets
        Graph.Subset subsets[] = new Graph.Subset[graph.nodeCount];
        for(int i = 0; i < graph.nodeCount; ++i) {
            subsets[i] = graph.new Subset();
        }

        // Create V subsets with single elements
        for (int v = 0; v < graph.nodeCount; ++v)
        {
            subsets[v].parent = v;
            subsets[v].rank = 0;
        }

        int e = 0;  // An index variable, used for result[]
        int i = 0;  // An index variable, used for sorted edges

        // Number of edges to be taken is equal to V-1
        while (e < graph.nodeCount - 1)
        {
            // Pick the smallest edge. And increment
            // the index for next iteration
            Graph.Edge next_edge = graph.edges[i++];

            int x = graph.findRoot(subsets, next_edge.from);
            int y = graph.findRoot(subsets, next_edge.to);

            // If including this edge does't cause cycle,
            // include it in result and increment the index of
            // result for next edge
            if (x != y)
            {
                result[e++] = next_edge;
                // union by rank
                int xroot = graph.findRoot(subsets, x);
                int yroot = graph.findRoot(subsets, y);
                // The tree of lower rank goes under the other root. On a tie, y's root goes under
                // x's root and x's rank grows by one.
                if (subsets[xroot].rank < subsets[yroot].rank)
                    subsets[xroot].parent = yroot;
                else if (subsets[xroot].rank > subsets[yroot].rank)
                    subsets[yroot].parent = xroot;
                else
                {
                    subsets[yroot].parent = xroot;
                    subsets[xroot].rank++;
                }
            }
            // Else discard the next_edge
        }

        // Stays null when there are no waypoints, because the edge list below is then empty.
        Route reShuffledRoute = null;
        // prep route
        Map<Integer, Coordinate> mappedPath = new LinkedHashMap<>();
        // The LinkedHashMap keeps each vertex at its first insertion, so the order follows
        // accepted edges by weight, not a walk along the tree. For example, accepted edges (1,2),
        // (0,1), (2,3) give the order 1, 2, 0, 3.
        for (i = 0; i < result.length - 1; i++)
        {
            mappedPath.put(result[i].from, points.get(result[i].from));
            mappedPath.put(result[i].to, points.get(result[i].to));
        }

        for(Integer index : mappedPath.keySet()) {
            Coordinate coord = mappedPath.get(index);
            boolean shouldContinue = false;

            // Coordinates are compared exactly, so a waypoint sitting on the first point is
            // handled as the first point.
            if(coord.lat == route.firstPoint.lat && coord.lng == route.firstPoint.lng) {
                if (reShuffledRoute == null) {
                    reShuffledRoute = new Route(route.firstPoint);
                } else {
                    // When the first point is not first in the order, it is appended as a plain
                    // Waypoint that carries only its coordinates.
                    reShuffledRoute.nextPoints = ArrayUtils.appendElement(reShuffledRoute.nextPoints, new Waypoint(route.firstPoint.lat, route.firstPoint.lng));
                }
                shouldContinue = true;
            }
            if(shouldContinue) {
                continue;
            }

            for(Waypoint booked : route.getWaypoints()) {
                if (coord.lat == booked.lat && coord.lng == booked.lng) {
                    if (reShuffledRoute == null) {
                        // The new route's first marker copies the original first marker through a
                        // bundle, keeping its title, colour and ids, and then takes this
                        // waypoint's position.
                        Marker firstPoint = null;
                        try {
                            firstPoint = new Marker(route.firstPoint.toBundle());
                            firstPoint.lat = booked.lat;
                            firstPoint.lng = booked.lng;
                            reShuffledRoute =  new Route(firstPoint);
                        } catch (GsonException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        reShuffledRoute.nextPoints = ArrayUtils.appendElement(reShuffledRoute.nextPoints, booked);
                    }
                    // Only the first waypoint with matching coordinates is used for a vertex.
                    break;
                }
            }
        }
        return reShuffledRoute;
    }

    public String getName() {
        // RouteMap recreates a KruskalSorter only when the stored name equals this exact string,
        // so changing it stops saved maps from restoring their sorter.
        return "Krushkal";
    }


    /**
     * This is a non-static inner class, so Edge and Subset instances must be made through a Graph,
     * as with graph.new Edge().
     */
    public class Graph
    {
        public int nodeCount, edgeCount;
        public Edge edges[];

        public Graph(int v, int e)
        {
            nodeCount = v;
            edgeCount = e;
            edges = new Edge[e];
            for (int i=0; i<e; ++i) {
                edges[i] = new Edge();
            }
        }

        public class Edge implements Comparable
        {
            public int from, to;
            public float weight;

            public int compareTo(Object compareEdge)
            {
                return Float.compare(this.weight, ((Edge)compareEdge).weight);
            }
        };

        public class Subset
        {
            public int parent, rank;
        };

        /**
         * Recursion depth is bounded by tree height, which union by rank keeps logarithmic in the
         * vertex count.
         */
        public int findRoot(Subset[] subsets, int i)
        {
            // find root and make root as parent of i
            // (path compression)
            if (subsets[i].parent != i)
                subsets[i].parent =
                    findRoot(subsets, subsets[i].parent);

            return subsets[i].parent;
        }
    }

}
