/*
 * Maps the device's default locale to an index into a fixed list of language codes, held in one
 * lazily created shared instance; index stays 0 until detectLanguage runs.
 */
package velnerel.lib;

import java.util.Locale;

public final class LanguageManager {
    private static LanguageManager instance;

    private String[] languages = new String[] { "en", "ko", "ja", "ru", "cn", "tw" };
    public int index = 0;

    public static LanguageManager getInstance(){
        if(instance == null){
            instance = new LanguageManager();
         }
         return instance;
    }

    public final void detectLanguage(){
        this.index = 0;
        String code = Locale.getDefault().getLanguage();
        // Chinese is split by country: a zh locale looks up its lowercased country code instead,
        // with hk mapped to tw.
        if(code.compareTo("zh")==0){
            code=Locale.getDefault().getCountry().toLowerCase();
            if(code.compareTo("hk")==0) code = "tw";
        }
        // A code with no match leaves index 0, so getLanguageCode returns en.
        for(int i = 0; i < this.languages.length; i++){
            if(this.languages[i].compareTo(code) == 0){
                this.index = i;
                return;
            }
        }

    }

    public final String getLanguageCode(){
        return this.languages[this.index];
    }
}
