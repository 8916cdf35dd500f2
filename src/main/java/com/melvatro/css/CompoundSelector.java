package com.melvatro.css;

import java.io.PrintWriter;

/**
 * Two selectors that must both hold for the same element, written back to back with no separator.
 */
public class CompoundSelector extends Selector {
   Selector first;
   Selector second;
   ConcatMatcher cachedMatcher;

   CompoundSelector(Selector a, Selector b) {
      this.first = a;
      this.second = b;
   }

   /**
    * Specificity is 0 when either side is missing.
    */
   public int specificity() throws CssParseException {
      return this.first != null && this.second != null?add(this.first.specificity(), this.second.specificity()):0;
   }

   public void writeTo(PrintWriter sb) {
      if (this.first != null) {
         this.first.writeTo(sb);
      } else {
         sb.print("NULL");
      }

      if (this.second != null) {
         this.second.writeTo(sb);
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

   public Matcher createMatcher() throws CssParseException {
      if(this.first != null && this.second != null) {
         // Built once and returned on every later call, so all callers share one matcher and its
         // state.
         if(this.cachedMatcher == null) {
            this.cachedMatcher = new ConcatMatcher(this, this.first.createMatcher(), this.second.createMatcher());
         }

         return this.cachedMatcher;
      } else {
         // A missing side gives a new never-matching matcher on each call.
         return new DummyMatcher(null);
      }
   }
}
