/*
 * One tickable filter option; selected is written back by VirtualGymFiltersFragment on apply.
 */
package com.belvidex.OMeuGinasio.filters;

import java.io.Serializable;

public class FilterItem implements Serializable {

	public Integer id;
	public String desc;
	public Boolean selected;

	public FilterItem(Integer id, String desc, Boolean selected)
	{
		this.id = id;
		this.desc = desc;
		this.selected = selected;
	}
}
