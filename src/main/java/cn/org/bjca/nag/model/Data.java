/*
 * Holds one random-value string, read and written through a bean getter and setter.
 */
package cn.org.bjca.nag.model;

public class Data {
	/**
	 * 随机数
	 */
	private String Random;

	public String getRandom() {
		return Random;
	}

	public void setRandom(String random) {
		Random = random;
	}
}
