/*
 * Mutable holder for one string value, set at construction and replaceable.
 */
package com.belmedor;

public class missioneTipo {
	private String missione;
	public missioneTipo(String missione){
		this.missione=missione;
	}
	public String getMissione() {
		return missione;
	}

	public void setMissione(String missione) {
		this.missione = missione;
	}
}
