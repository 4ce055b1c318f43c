package com.ibm.mqe;

/* 
 * MQeRule is the base class for rules.  The default implementation
 * permits every operation.
*/

public class MQeRule extends MQe
{
   public static short[]
   version = { 2, 0, 0, 6 };

   /**
    * Holds the object passed to activate; newRule activates the next rule rather than this one.
    */
   protected Object owner = null;
   
   public void activate(Object arg)
   {
      owner = arg;
   }
   
   public void close() 
   {
   }

   /**
    * Always false, so a rule is never equal to anything, not even itself.
    */
   public boolean equals(Object object)
   {
      return false;
   }

   public MQeRule newRule(Object arg, MQeRule next) throws Exception
   {
      // The supplied next rule is activated and returned; this rule itself is not reused.
      if (next != null)
         next.activate(arg);

      return next;
   }

   public Object permit(Object context, Object state, Object operation) throws Exception
   {
      /*
      Allow operation to be carried out
      */
      return operation;
   }
}
