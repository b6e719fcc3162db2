/*
 * Holds one RPC's name, a count value and three timing triples. describe prints each triple as its
 * three values joined with " | ", so 1, 2, 3 gives "1 | 2 | 3".
 */
package app.debug.dashboard;

public class RpcEntry {
    public String name;
    public Object value;
    public TimingTriple minStats = new TimingTriple();
    public TimingTriple maxStats = new TimingTriple();
    public TimingTriple avgStats = new TimingTriple();
    
    public class TimingTriple {
        public Object first;
        public Object second;
        public Object third;
        
        public Object describe() {
            return first + " | " + second + " | " + third;
        }
    }
}
