/*
 * Looks up fixed user-facing messages in one of eleven languages: punch notices, time-limit
 * warnings, compass directions, course guidance and GPS status. setLanguage turns a language code
 * into languageIndex. getText then picks that language's table and returns the entry at the
 * caller's position, falling back to English for index 0 or an unmatched language. The tables are
 * static and shared, and only the chosen language belongs to an instance, so two instances can
 * speak different languages.
 */
package app.mapimport;

public final class Translations {

    /**
     * This table sets the index order, 0 to 31, that callers pass to getText. Every other table
     * must hold the same number of entries in the same order, because a language's text is found
     * only by its position here. To add a message, append it at the same position in every table.
     */
    private static final String[] englishStrings = new String[]{"Punch at", "Manual punch at", "Start punch", "Manual start punch", "points", "Remaining time", "minutes", "Remaining time 1 minute", "Time is up", "Time-limit exceeded by", "Time-limit exceeded by one minute", "north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest", "Next control point", "meters", "Too far", "Wrong direction", "left", "right", "Drift", "On course", "Last punch start", "Last punch", "You hit the wall", "GPS lost", "GPS found"};
    /**
     * Swedish, chosen by "sv" and read in case 1. Indexes 0 to 3 are punch notices: plain and
     * manual, each for a control and for the start.
     */
    private static final String[] swedishStrings = new String[]{"St\u00e4mpling vid", "Manuell st\u00e4mpling vid", "Startst\u00e4mpling", "Manuell startst\u00e4mpling", "po\u00e4ng", "\u00c5terst\u00e5ende tid", "minuter", "\u00c5terst\u00e5ende tid 1 minut", "Tiden \u00e4r ute", "Tidsgr\u00e4ns \u00f6verskriden med", "Tidsgr\u00e4ns \u00f6verskriden med 1 minut", "norr", "nordost", "\u00f6ster", "syd\u00f6st", "s\u00f6der", "sydv\u00e4st", "v\u00e4ster", "nordv\u00e4st", "N\u00e4sta kontroll", "meter", "F\u00f6r l\u00e5ngt", "Fel h\u00e5ll", "v\u00e4nster", "h\u00f6ger", "Avdrift", "P\u00e5 r\u00e4tt kurs", "Senaste st\u00e4mpling start", "Senaste st\u00e4mpling", "Du tr\u00e4ffade v\u00e4ggen", "Tappat GPS", "Hittat GPS"};
    /**
     * Spanish, chosen by "es" and read in case 2. Indexes 5 to 10 are time messages: 5 and 9 end
     * without a value, 6 is the unit word, and 7 and 10 are complete one-minute sentences.
     */
    private static final String[] spanishStrings = new String[]{"Picada la baliza", "Picada manualmente la baliza", "Picaje de salida", "Picaje de salida manual", "puntos", "Tiempo restante", "minutos", "Tiempo restante un minuto", "El tiempo ha finalizado", "El l\u00edmite de tiempo excedido en", "El l\u00edmite de tiempo excedido en un minuto", "norte", "nordeste", "este", "sudeste", "sur", "suroeste", "oeste", "noroeste", "Siguiente punto de control", "metros", "Demasiado lejos", "Direcci\u00f3n incorrecta", "izquierda", "derecho", "Deriva", "En el camino correcto", "\u00daltimo control la salida", "\u00daltimo control encontrado el", "Has chocado contra la pared", "GPS perdidos", "GPS encontrados"};
    /**
     * French, chosen by "fr" and read in case 3. Indexes 11 to 18 are the eight compass points,
     * clockwise from north in 45-degree steps, so 13 is east and 15 is south.
     */
    private static final String[] frenchStrings = new String[]{"Poin\u00e7on au num\u00e9ro", "Poin\u00e7on manuel au num\u00e9ro", "Poin\u00e7on de d\u00e9marrage", "Poin\u00e7on de d\u00e9marrage manuel", "points", "Temps restant", "minutes", "Temps restant une minute", "Le temps est \u00e9coul\u00e9", "La limite de temps est d\u00e9pass\u00e9e de", "La limite de temps est d\u00e9pass\u00e9 d'une minute", "nord", "nord-est", "est", "sud-est", "sud", "sud-ouest", "ouest", "nord ouest", "Prochain point de contr\u00f4le", "m\u00e8tres", "Trop loin", "Mauvaise direction", "gauche", "droite", "D\u00e9rive", "Sur la bonne voie", "Dernier coup de poing \u00e9tait le d\u00e9marrage", "Dernier coup de poing", "Vous avez frapp\u00e9 le mur", "GPS perdu", "GPS trouv\u00e9"};
    /**
     * German, chosen by "de" and read in case 4. Indexes 19 to 22 guide toward the next control:
     * its label, the distance unit at 20, then the too-far and wrong-direction warnings.
     */
    private static final String[] germanStrings = new String[]{"Schlag bei", "Manueller Schlag bei", "Start-Schlag", "Manueller Start-Schlag", "Punkte", "Verbleibende Zeit", "Minuten", "Verbleibende Zeit 1 Minute", "Die Zeit ist um", "Frist \u00fcberschritten bei", "Frist \u00fcberschritten bei eine Minute", "Norden", "Nordost", "Osten", "S\u00fcdost", "S\u00fcd", "S\u00fcdwesten", "West", "Nordwest", "N\u00e4chster Kontrollpunkt", "Meter", "Zu weit", "Falsche Richtung", "links", "rechts", "Abdrift", "Auf dem richtigen Weg", "Letzte Schlag Start", "Letzte Schlag", "Du hast die Mauer getroffen", "GPS verloren", "GPS gefunden"};
    /**
     * Polish, chosen by "pl" and read in case 5. Indexes 23 to 26 describe sideways deviation:
     * left, right, the drift label and on-course.
     */
    private static final String[] polishStrings = new String[]{"Punkt numer", "Podbicie r\u0119czne punkt numer", "Start", "Start r\u0119czny", "punkt\u00f3w", "Pozosta\u0142o czasu", "minut", "Pozosta\u0142a jedna minuta", "Czas up\u0142yn\u0105\u0142", "Limit czasu przekroczony o", "Limit czasu przekroczony o minut\u0119", "p\u00f3\u0142noc", "p\u00f3\u0142nocny wsch\u00f3d", "wsch\u00f3d", "po\u0142udniowy wsch\u00f3d", "po\u0142udnie", "po\u0142udniowy zach\u00f3d", "zach\u00f3", "p\u00f3\u0142nocny zach\u00f3d", "Nast\u0119pny punkt", "metr\u00f3w", "Za daleko", "Z\u0142y kierunek", "lewo", "prawo", "Odchylenie", "Dobry kierunek", "Poprzedni punkt start", "Poprzedni punkt", "Wbieg\u0142e\u015b w \u015bcian\u0119", "GPS straci\u0142", "Znaleziono GPS"};
    /**
     * Italian, chosen by "it" and read in case 6. Indexes 27 and 28 report the last punch, with 27
     * used when it was the start punch.
     */
    private static final String[] italianStrings = new String[]{"Punzonatura al", "Punzonatura manuale al", "Punzonatura di Start", "Punzonatura manuale di Start", "punti", "Tempo rimanente", "minuti", "Tempo rimanente 1 minuto", "Il tempo \u00e8 scaduto", "Limite di tempo superato di", "Limite di tempo superato di un minuto", "nord", "nord-est", "est", "sud-est", "sud", "sud-ovest", "ovest", "nord-ovest", "Punto di controllo successivo", "metri", "Troppo lontano", "Direzione sbagliata", "sinistra", "destra", "Deriva", "In corso", "Ultima punzonatura start", "Ultima punzonatura", "Hai sbattuto contro il muro", "GPS perso", "GPS trovato"};
    /**
     * Portuguese, chosen by "pt" and read in case 7. Indexes 29 to 31 are the wall-hit notice and
     * the GPS lost and found notices.
     */
    private static final String[] portugueseStrings = new String[]{"Picagem \u00e0s", "Picagem manual \u00e0s", "Picagem \u00e0s start", "Picagens manual no in\u00edcio", "pontos", "Tempo restante", "minutos", "Tempo restante 1 minut", "O tempo acabou", "Limite de tempo excedido em", "Limite de tempo excedido em um minuto", "norte", "nordeste", "leste", "sudeste", "sul", "sudoeste", "oeste", "noroeste", "Pr\u00f3ximo ponto de controle", "metros", "Muito longe", "Dire\u00e7\u00e3o errada", "esquerda", "direita", "Deriva", "Curso correto", "\u00daltimo picagem start", "\u00daltimo picagem", "Voc\u00ea bateu na parede", "GPS perdido", "GPS encontrado"};
    /**
     * Czech, chosen by "cs" and read in case 8.
     */
    private static final String[] czechStrings = new String[]{"Ra\u017een\u00ed v", "Ru\u010dn\u00ed ra\u017een\u00ed v", "Start ra\u017een\u00ed", "Ru\u010dn\u00ed start ra\u017een\u00ed", "bod\u016f", "Zb\u00fdvaj\u00edc\u00ed \u010das", "minut", "Zb\u00fdvaj\u00edc\u00ed \u010das 1 minuta", "Kon\u010d\u00edme", "\u010casov\u00fd limit byl p\u0159ekro\u010den o", "\u010casov\u00fd limit p\u0159ekro\u010den o jednu minutu", "severn\u00ed", "severov\u00fdchod", "v\u00fdchodn\u00ed", "jihov\u00fdchodn\u00ed", "ji\u017en\u00ed", "jihoz\u00e1padn\u00ed", "z\u00e1pad", "severoz\u00e1pad", "Dal\u0161\u00ed kontroln\u00ed bod", "metr\u016f", "P\u0159\u00edli\u0161 daleko", "\u0160patn\u00fd sm\u011br", "vlevo", "\u017de jo", "Drift", "Na kurzu", "Posledn\u00ed ra\u017een\u00ed start", "Posledn\u00ed ra\u017een\u00ed", "Narazil jsi do zdi", "GPS ztraceno", "GPS nalezeno"};
    /**
     * Norwegian, chosen by "nb" rather than "no" and read in case 9; passing "no" gives English.
     */
    private static final String[] norwegianStrings = new String[]{"Stempling ved", "Manuell stempling ved", "Startstempling", "Manuell startstempling", "poeng", "Gjenst\u00e5ende tid", "minutter", "Gjenst\u00e5ende tid 1 minutt", "Tiden er ute", "Tidsbegrensning overskredet med", "Tidsbegrensning overskredet med 1 minutt", "nord", "nord\u00f8st", "\u00f8st", "s\u00f8r\u00f8st", "s\u00f8r", "s\u00f8rvest", "vest", "nordvest", "Neste post", "meter", "For langt", "Feil retning", "venstre", "h\u00f8yre", "Drift", "P\u00e5 kurs", "Siste stempling start", "Siste stempling", "Du traff veggen", "Tapt GPS", "Funnet GPS"};
    /**
     * Danish, chosen by "da" and read in case 10, the last case in getText.
     */
    private static final String[] danishStrings = new String[]{"Stempling ved", "Manuel stempling ved", "Startstempling", "Manuel startstempling", "point", "Tilbagev\u00e6rende tid", "minutter", "Tilbagev\u00e6rende tid 1 minut", "Tiden er udl\u00f8bet", "Tidsgr\u00e6nse overskredet med", "Tidsgr\u00e6nse overskredet med et minut", "nord", "nord\u00f8st", "\u00f8st", "syd\u00f8st", "syd", "sydvest", "vest", "nordvest", "N\u00e6ste kontrolpost", "meter", "For langt v\u00e6k", "Forkert retning", "venstre", "h\u00f8jre", "Afvigelse", "P\u00e5 kurs", "Sidste stempling start", "Sidste stempling", "Du ramte v\u00e6ggen", "GPS mistet", "GPS fundet"};
    /**
     * The numbers 0 to 10 must match both the cases in getText and the codes in setLanguage.
     * Adding a language means changing all three together.
     */
    private  int languageIndex = 0;

    /**
     * Valid indexes are 0 to 31. For example, after setLanguage("de"), getText(13) returns
     * "Osten", and in English it returns "east".
     */
    public final String getText(int index) {
        // Reading English first gives the answer whenever no case matches, including languageIndex
        // 0. It also means an index outside 0 to 31 throws ArrayIndexOutOfBoundsException here
        // before any other table is touched.
        String messageConst = englishStrings[index];
        // No default branch is needed, because the cases below only overwrite the English text
        // already held.
        switch (this.languageIndex) {
            case 1:
                // Every case reads the same index, so a table shorter than English would throw
                // only for its high indexes and only while that language is chosen.
                messageConst = swedishStrings[index];
                break;
            case 2:
                messageConst = spanishStrings[index];
                break;
            case 3:
                messageConst = frenchStrings[index];
                break;
            case 4:
                messageConst = germanStrings[index];
                break;
            case 5:
                messageConst = polishStrings[index];
                break;
            case 6:
                messageConst = italianStrings[index];
                break;
            case 7:
                messageConst = portugueseStrings[index];
                break;
            case 8:
                messageConst = czechStrings[index];
                break;
            case 9:
                messageConst = norwegianStrings[index];
                break;
            case 10:
                // This case has no break only because the switch ends here; a new case added after
                // it needs one first.
                messageConst = danishStrings[index];
        }

        return messageConst;
    }

    /**
     * Codes must match exactly and are case-sensitive: "SV", "sv-SE" or an unknown code such as
     * "en" all select English, and a null language throws NullPointerException from equals. For
     * example, setLanguage("pt") sets 7, and a later setLanguage("xx") resets it to 0.
     */
    public final void setLanguage(String language) {
        if (language.equals("sv")) {
            this.languageIndex = 1;
        } else if (language.equals("es")) {
            this.languageIndex = 2;
        } else if (language.equals("fr")) {
            this.languageIndex = 3;
        } else if (language.equals("de")) {
            this.languageIndex = 4;
        } else if (language.equals("pl")) {
            this.languageIndex = 5;
        } else if (language.equals("it")) {
            this.languageIndex = 6;
        } else if (language.equals("pt")) {
            this.languageIndex = 7;
        } else if (language.equals("cs")) {
            this.languageIndex = 8;
        } else if (language.equals("nb")) {
            this.languageIndex = 9;
        } else if (language.equals("da")) {
            this.languageIndex = 10;
        } else {
            // This fallback also clears any language chosen earlier, so an unsupported code never
            // leaves the old language in place.
            this.languageIndex = 0;
        }
    }
}
