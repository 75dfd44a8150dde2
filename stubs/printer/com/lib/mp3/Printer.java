package com.lib.mp3;

/**
 * Stand-in for the payment terminal's receipt-printer SDK, which can't be had here. It prints
 * nothing on paper: each printed line goes to standard output, so a run can read the receipt.
 */
public class Printer {
    private static Printer instance;

    public static Printer getInstance() {
        if (instance == null) {
            instance = new Printer();
        }
        return instance;
    }

    public void printText(String text) {
        System.out.println(text);
    }

    /**
     * The screens pass the second argument for the receipt's title line only; the stand-in prints
     * it as any other line.
     */
    public void printText(String text, int size) {
        System.out.println(text);
    }

    /**
     * Ends the receipt by feeding the paper.
     */
    public void printEndLine() {
        System.out.println();
    }
}
