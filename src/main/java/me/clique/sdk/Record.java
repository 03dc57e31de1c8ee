/*
 * Clique subclass holding one package-private String field and no methods.
 */
package me.clique.sdk;

public class Record extends Clique {
    String id;
}
