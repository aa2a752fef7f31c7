package unnamed;

// JOB: receiver for a tooltip result
public interface TooltipPredicate {

   // JOB: handle result
   public boolean onClose (int result);
}
