/*
 * Pairs an index and a label with the ScriptLoader given at construction.
 */
package unnamed;

public class Node {
   public int index;
   public String label;
   private final ScriptLoader source;

   public Node(ScriptLoader source) {
      this.source = source;
   }
}
