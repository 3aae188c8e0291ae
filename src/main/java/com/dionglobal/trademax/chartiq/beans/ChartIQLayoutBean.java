package com.dionglobal.trademax.chartiq.beans;

/**
 * A chart layout the user saved under a name; the layout itself is the page's JSON.
 */
public class ChartIQLayoutBean {
	private Integer id;
	private String name;
	private String layout;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}
}
