/*
 * Holds an empty main method, so running it does nothing.
 */
package cn.com.galvevio.uc.client;

public class Snippet 
{
    public static void main(String[] args) 
    {
    }
}
