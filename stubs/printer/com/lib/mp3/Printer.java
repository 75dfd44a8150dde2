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
     * The size is the terminal's font size; the stand-in has only one.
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
