/*
 * Carries the six string fields of one entry. They are filled either all at once through the full
 * constructor or one by one through the setters, and nothing is checked, so any field may be null.
 */
package com.galvalor.bunpou.ono;

//classe que conten les informaciones de actueles entrades
public class OnoItem {

        private String idono;
        private String key;
        private String trad;
        private String use;
        private String example;
        private String examplehiragana;

        /**
         * Leaves every field null until its setter runs, as the cursor and server paths in OnoBDD
         * do.
         */
        public OnoItem(){

        }

        public OnoItem(String pIdono, String pKey, String pTrad, String pUse, String pExample, String pExamplehiragana){
                this.idono = pIdono;
                this.key = pKey;
                this.trad = pTrad;
                this.use = pUse;
                this.example = pExample;
                this.examplehiragana = pExamplehiragana;
        }

    public String getIdono() {
        return idono;
    }

    public void setIdono(String idono) {
        this.idono = idono;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTrad() {
        return trad;
    }

    public void setTrad(String trad) {
        this.trad = trad;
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
     * Spelled with a capital T, so it does not override Object.toString and runs only when called
     * by name. It leaves out examplehiragana, and a null field prints as null, e.g. ID:7 KEY:null
     * trad:null utilisation:null example:null.
     */
    public String ToString(){
        StringBuilder vBuilder = new StringBuilder();
        vBuilder.append("ID:");
        vBuilder.append(this.idono);
        vBuilder.append(" KEY:");
        vBuilder.append(this.key);
        vBuilder.append(" trad:");
        vBuilder.append(this.trad);
        vBuilder.append(" utilisation:");
        vBuilder.append(this.use);
        vBuilder.append(" example:");
        vBuilder.append(this.example);

        return vBuilder.toString();
    }

}
