package com.sydalia.api.dataloader.infra.record;

import com.sydalia.api.sharedutil.configuration.Conf;

import java.util.Iterator;

/**
 * Wrapper implementation to the Catalog class. 
 * 
 */
class WrapperCatalog extends Catalog
{
	/**
	 * Constant of the nick name xml property.
	 */
	final static String NICK = "nick";

	/**
	 * Implements the newInstance method for this class. Look how class catalog implements the
	 * newInstance to understand what this code does.
	 * 
	 * @param conf
	 *            The xml configuration.
	 * 
	 * @return the catalog implementation.
	 */
	public static Catalog newInstance(Conf conf)
	{
		// Catalogs are cached per configuration, so records built from an equal Conf share one
		// catalog.
		if (catalogs.containsKey(conf))
			return catalogs.get(conf);
		else
		{
			Catalog catalog = new WrapperCatalog();
			// Fields must be read before the catalog is cached, so a cached catalog is never
			// empty.
			catalog.readAllFields(conf);
			catalogs.put(conf, catalog);
			return catalog;
		}
	}

	/**
	 * This overridden the readAllFields this time we will read also the nick parameter.
	 * @param conf
	 *            The xml configuration.
	 */
	protected void readAllFields(Conf conf)
	{
		Conf confFields = conf.getConf("fields");

		Iterator<Conf> iterator = confFields.getConfs("field");
		Conf fieldConf = null;
		String type = null;
		String name = null;
		String nick = null;

		while (iterator.hasNext())
		{
			fieldConf = iterator.next();
			type = fieldConf.getString("type");
			name = fieldConf.getString("name");
			// Each field is stored under both its name and its nick name, so either one can be
			// used for lookup.
			nick = fieldConf.getString(NICK);

			addField(mapToTypeIndex(type), name, nick);
		}
	}

	/**
	 * Overridden method that adds the new field.
	 * 
	 * @param type
	 *            the field type.
	 * @param name
	 *            the field name.
	 * @param nick
	 *            the field nick name.
	 */
	protected void addField(int type, String name, String nick)
	{
		super.addField(type, name);
		// Registers the nick under the same type and slot that super.addField has just given the
		// name, so both keys point to the same value.
		pointer.put(nick, new FieldInfo(type, fieldCounter[type]));
	}
}
