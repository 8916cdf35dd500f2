/*
 * Two selectors written back to back with no combinator between them. Specificity combines both
 * parts through the inherited add, and equals and hashCode use both parts. If either part is null,
 * the specificity is 0 and the matcher is a DummyMatcher.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class CompoundSelector extends Selector {
   Selector first;
   Selector second;
   ConcatMatcher cachedMatcher;

   CompoundSelector(Selector first, Selector second) {
      this.first = first;
      this.second = second;
   }

   public int specificity() throws CssParseException {
      return this.first != null && this.second != null?add(this.first.specificity(), this.second.specificity()):0;
   }

   public void writeTo(PrintWriter writer) {
      if (this.first != null) {
         this.first.writeTo(writer);
      } else {
         writer.print("NULL");
      }

      if (this.second != null) {
         this.second.writeTo(writer);
      } else {
         writer.print("NULL");
      }

   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other.getClass() != this.getClass()) {
         return false;
      } else {
         CompoundSelector otherSelector = (CompoundSelector)other;
         return otherSelector.first.equals(this.first) && otherSelector.second.equals(this.second);
      }
   }

   public int hashCode() {
      return 3 * this.first.hashCode() + this.second.hashCode();
   }

   /**
    * Returns the same ConcatMatcher on every call once both parts exist, so all callers share its
    * state.
    */
   public Matcher createMatcher() throws CssParseException {
      if(this.first != null && this.second != null) {
         if(this.cachedMatcher == null) {
            this.cachedMatcher = new ConcatMatcher(this, this.first.createMatcher(), this.second.createMatcher());
         }

         return this.cachedMatcher;
      } else {
         return new DummyMatcher(null);
      }
   }
}
