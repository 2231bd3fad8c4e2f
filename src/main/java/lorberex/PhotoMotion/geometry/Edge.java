/*
 * An undirected segment between two vertices. equals matches either orientation, and hashCode sums
 * both ends so equal edges hash alike.
 */
package lorberex.PhotoMotion.geometry;

public class Edge {
    public Vertex end;
    public Vertex start;
    public Edge(Vertex start, Vertex end) {
        this.start = start;
        this.end = end;
    }

    public float getSlope() {
        // Float division, so a vertical edge gives an infinite slope, or NaN when both ends
        // coincide.
        return (end.getY() - start.getY()) / (end.getX() - start.getX());
    }

    @Override
    public boolean equals(Object obj) {
        Edge edge = (Edge) obj;
        return (edge.start.equals(start) || edge.start.equals(end)) && (edge.end.equals(start) || edge.end.equals(end));
    }

    /**
     * The same for both directions, as equals is.
     */
    @Override
    public int hashCode() {
        return start.hashCode() + end.hashCode();
    }
}
