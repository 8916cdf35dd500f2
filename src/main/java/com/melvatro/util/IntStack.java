/*
 * Stack of ints on an array that grows by about half when full.
 */
package com.melvatro.util;

import java.util.Arrays;

public class IntStack
{
   private int[] data;
   private int size = 0;

   public IntStack(int capacity)
   {
      data = new int[capacity];
   }  
   
   public void push(int value)
   {
      if(size == data.length) grow();
      data[size++] = value;
   }
   
   /**
    * Returns Integer.MIN_VALUE when empty, so to tell it from a pushed MIN_VALUE, call isEmpty
    * first.
    */
   public int pop()
   {
      if(!isEmpty()) return data[--size];
      return Integer.MIN_VALUE;
   }
   
   public int peek()
   {
      if(!isEmpty()) return data[size - 1];
      return Integer.MIN_VALUE;
   }

   public boolean isEmpty()
   {
      return size == 0;
   }
   
   private void grow()
   {
      // Capacity 0 grows to 1, and 4 grows to 7.
      data = Arrays.copyOf(data, data.length + data.length / 2 + 1);
   }  
}
