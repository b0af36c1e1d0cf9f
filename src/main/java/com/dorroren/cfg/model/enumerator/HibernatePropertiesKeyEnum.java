package com.dorroren.cfg.model.enumerator;

/**
 * Hibernate configuration keys set on the configuration database's session factory and schema tools.
 */
public enum HibernatePropertiesKeyEnum {
	DIALECT("hibernate.dialect"),
	DRIVER_CLASS("hibernate.connection.driver_class"),
	URL("hibernate.connection.url"),
	USERNAME("hibernate.connection.username"),
	PASSWORD("hibernate.connection.password"),
	NAMING_STRATEGY("hibernate.ejb.naming_strategy");

	private final String strValue;

	private HibernatePropertiesKeyEnum(String strValue) {
		this.strValue = strValue;
	}

	/**
	 * The exact key Hibernate reads, which differs from name(). Pass this value, not the
	 * constant's name, into the properties.
	 */
	public String getStrValue() {
		return strValue;
	}
}
