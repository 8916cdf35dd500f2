package com.melvatro.css;

import java.io.PrintWriter;

/**
 * Two selectors that must both hold for the same element, written back to back with no separator.
 */
public class CompoundSelector extends Selector {
   Selector first;
   Selector second;
   CompoundMatcher cachedMatcher;

   CompoundSelector(Selector a, Selector b) {
      this.first = a;
      this.second = b;
   }

   /**
    * Specificity is 0 when either side is missing.
    */
   public int specificity() throws ParseException {
      return this.first != null && this.second != null?combineSpecificity(this.first.specificity(), this.second.specificity()):0;
   }

   public void write(PrintWriter sb) {
      if (this.first != null) {
         this.first.write(sb);
      } else {
         sb.print("NULL");
      }

      if (this.second != null) {
         this.second.write(sb);
      } else {
         sb.print("NULL");
      }

   }

   public boolean equals(Object n) {
      if(this == n) {
         return true;
      } else if(n.getClass() != this.getClass()) {
         return false;
      } else {
         CompoundSelector c = (CompoundSelector)n;
         return c.first.equals(this.first) && c.second.equals(this.second);
      }
   }

   /**
    * Uses both sides like equals; the factor 3 makes swapped sides usually hash differently.
    */
   public int hashCode() {
      return 3 * this.first.hashCode() + this.second.hashCode();
   }

   public Matcher newMatcher() throws ParseException {
      if(this.first != null && this.second != null) {
         // Built once and returned on every later call, so all callers share one matcher and its
         // state.
         if(this.cachedMatcher == null) {
            this.cachedMatcher = new CompoundMatcher(this, this.first.newMatcher(), this.second.newMatcher());
         }

         return this.cachedMatcher;
      } else {
         // A missing side gives a new never-matching matcher on each call.
         return new DummyMatcher(null);
      }
   }
}
