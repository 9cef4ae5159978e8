/*
 * Reads a protocol version number from the console and starts the matching interactive MQTT
 * client.
 */
package com;

import java.util.Scanner;

public class Client {
    public static void main(String[] args) {
        Scanner scanner = new Scanner(System.in);
        System.out.print("MQTT version(3/5)?\n>>");
        // nextInt needs an integer token; other input throws InputMismatchException.
        int version = scanner.nextInt();
        if (version == 3) {
            ClientV3.main();
        } else if (version == 5) {
            ClientV5.main();
        } else {
            // Any number other than 3 or 5 ends the program with status 1.
            System.exit(1);
        }
    }
}
