package com.evtato.updater.core.remote.p2.version;

import java.io.Serializable;

/**
 * Base of the p2 versions: BasicVersion extends it and IVersionFormat.parse returns it.
 */
public abstract class Version implements Serializable {

	/**
	 * This is fixed so serialized versions stay readable when the class changes.
	 */
	private static final long serialVersionUID = 6218979149720923857L;
}
