package fr.brivevio.kitchen.entities;

/**
 * A followed supplement of the output screen; SortieController only keeps a list of them.
 */
public class SupplementInfo {
}
