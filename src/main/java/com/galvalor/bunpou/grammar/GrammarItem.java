/*
 * Plain holder for one grammar entry's text fields. GrammarBDD builds it through the setters,
 * either from a database cursor row or from a row of the server response, and passes lists of it
 * to the completion listener.
 */
package com.galvalor.bunpou.grammar;

public class GrammarItem {

	private String idgrammar;
	private String key;
	private String construction;
	private String use;
	private String example;
	private String examplehiragana;
	
	public GrammarItem(){
		// NOP
	}
	
	/**
	 * Fills every field at once; the no-argument constructor leaves all fields null until the
	 * setters run.
	 */
	public GrammarItem(String pIdgrammar, String pKey , String pConstruction, String pUse, String pExample, String pExamplehiragana){
		this.idgrammar = pIdgrammar;
		this.key = pKey;
		this.construction = pConstruction;
		this.use = pUse;
		this.example = pExample;
		this.examplehiragana = pExamplehiragana;
	}

	public String getIdgrammar() {
		return idgrammar;
	}

	public void setIdgrammar(String idgrammar) {
		this.idgrammar = idgrammar;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getConstruction() {
		return construction;
	}

	public void setConstruction(String construction) {
		this.construction = construction;
	}

	public String getUse() {
		return use;
	}

	public void setUse(String use) {
		this.use = use;
	}

	public String getExample() {
		return example;
	}

	public void setExample(String example) {
		this.example = example;
	}

	public String getExampleHiragana() {
		return examplehiragana;
	}

	public void setExampleHiragana(String examplehiragana) {
		this.examplehiragana = examplehiragana;
	}

	/**
	 * The capital T means this does not override Object.toString, so string concatenation of an
	 * item does not call it. The hiragana example is not included in the text.
	 */
	public String ToString(){
		return "ID:"+ this.idgrammar +
				" KEY:"+ this.key +
				" construction:"+ this.construction +
				" utilisation:"+ this.use +
				" example:"+ this.example;
	}	
		
}
