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

    /**
     * Unlisted languages fall back to index 0, "en". Chinese is chosen by country, with "hk"
     * mapped to "tw". Any other country ends up as "en".
     */
    public final void detectLanguage(){
        this.index = 0;
        String s = Locale.getDefault().getLanguage();
        if(s.compareTo("zh")==0){
            s=Locale.getDefault().getCountry().toLowerCase();
            if(s.compareTo("hk")==0) s = "tw";
        }
        for(int i = 0; i < this.languages.length; i++){
            if(this.languages[i].compareTo(s) == 0){
                this.index = i;
                return;
            }
        }

    }

    public final String getLanguageCode(){
        return this.languages[this.index];
    }
}
