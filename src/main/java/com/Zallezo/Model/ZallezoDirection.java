package com.Zallezo.Model;

import java.io.Serializable;

/**
 * Plain serializable holder for a zallezo code and a title. Both fields are public and may be null.
 */
public class ZallezoDirection implements Serializable {
	public String zallezoCode;
	public String title;
}
