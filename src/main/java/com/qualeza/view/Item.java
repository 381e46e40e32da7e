package com.qualeza.view;

/**
 * A list entry passed to section callbacks of sectioned adapters; it carries no data of its own.
 */
public class Item {
}
