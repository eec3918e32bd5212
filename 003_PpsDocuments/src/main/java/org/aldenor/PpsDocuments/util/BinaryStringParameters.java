package org.aldenor.PpsDocuments.util;

public class BinaryStringParameters {
    public String param1;
    public String param2;
}
