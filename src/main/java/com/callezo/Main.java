/*
 * Entry point; hands its arguments to MoveSquareApp.main, which launches the drawing board.
 */
package com.callezo;

public class Main {
    public static void main(String[] args) {
        MoveSquareApp.main(args);
    }
}
