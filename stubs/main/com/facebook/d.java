package com.facebook;

/**
 * Stand-in for the Facebook SDK's share-link content class, which the app names by its
 * shrunk name; the app only holds a reference of this type.
 */
public class d {
}
