package fr.brivevio.kitchen.dao;

import java.util.Properties;

/**
 * The connection settings DBPropertyFactory builds for Hibernate.
 */
public class DatabaseProperties extends Properties {
}
