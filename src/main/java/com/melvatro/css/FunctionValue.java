/*
 * Holds a CSS function value, a name plus its argument values, and renders it as name(arg, arg)
 * either to a string or to a PrintWriter. Equality requires the same class, the same name, the
 * same argument count and pairwise equal arguments, and hashCode mixes in the arguments by
 * position.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class FunctionValue extends CssValue {

    public final String name;

    public final CssValue[] arguments;

    FunctionValue(final String name, final CssValue[] arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        sb.append('(');
        String prefixString = "";
        for (int i = 0; i < arguments.length; i++) {
            sb.append(prefixString);
            sb.append(arguments[i].toString());
            // The separator is set only after an argument, so none comes before the first and none
            // follows the last.
            prefixString = ", ";
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    public void writeTo(final PrintWriter writer) {
        writer.print(name);
        writer.print('(');
        String prefixString = "";
        for (int i = 0; i < arguments.length; i++) {
            writer.print(prefixString);
            arguments[i].writeTo(writer);
            prefixString = ", ";
        }
        writer.print(')');
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null)
            return false;
        if (this == o)
            return true;
        if (o.getClass() != this.getClass())
            return false;
        final FunctionValue that = ((FunctionValue) o);
        // Checking the lengths first keeps the index loop inside both arrays.
        if (that.arguments.length != this.arguments.length || !that.name.equals(this.name))
            return false;
        for (int i = 0; i < arguments.length; i++) {
            if (!this.arguments[i].equals(that.arguments[i]))
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = name.hashCode();
        // Each argument's hash is weighted by its index plus two, so reordering the arguments
        // usually changes the result. For name hash n and argument hashes 3 and 5, the result is n
        // + 2*3 + 3*5 = n + 21.
        for (int i = 0; i < arguments.length; i++)
            hash += (i + 2) * arguments[i].hashCode();

        return hash;
    }

}
