/*
 * Turns one WeatherData reading into five short recommendation strings, always returned in the
 * order clothes, jacket, umbrella, shoes, accessories. Each one comes from a ladder of thresholds
 * on data.feels, wind speed and precipitation probability, checked from the top, where the first
 * matching branch wins.
 */
package ru.meldario.dashboard;

public final class ClothingAdvisor {
    public static String[] advise(WeatherData data) {
        // Clothing and jacket both use data.feels; e.g. a value of 19 lands in the >= 18 clothing
        // band and the >= 15 jacket band.
        double t = data.feels;
        double wind = data.windMs;
        double rainChance = data.precipProb;
        String clothes;
        if (t >= 26) clothes = "Футболка, шорты или лёгкие брюки";
        else if (t >= 22) clothes = "Футболка, лёгкие брюки";
        else if (t >= 18) clothes = "Лонгслив, джинсы";
        else if (t >= 14) clothes = "Свитер или худи, джинсы";
        else if (t >= 10) clothes = "Тёплый свитер, плотные брюки";
        else if (t >= 6) clothes = "Свитер, утеплённые брюки";
        else if (t >= 2) clothes = "Термобельё, свитер, тёплые брюки";
        else if (t >= -3) clothes = "Термобельё, тёплый свитер";
        else if (t >= -10) clothes = "Термобельё, флис, тёплый свитер";
        else clothes = "Термобельё, флис, пуховый свитер";

        String jacket;
        if (t >= 26) jacket = "Не нужна";
        else if (t >= 20) jacket = "Лёгкая ветровка";
        else if (t >= 15) jacket = "Ветровка или джинсовка";
        else if (t >= 10) jacket = "Куртка";
        else if (t >= 4) jacket = "Тёплая куртка";
        else if (t >= -3) jacket = "Зимняя куртка или пуховик";
        else jacket = "Пуховик, капюшон";

        String umbrella;
        // Snow with a chance of at least 40 takes priority over the plain rain thresholds of 50
        // and 25.
        if (data.isSnow() && rainChance >= 40) umbrella = "Да, или капюшон";
        else if (rainChance >= 50) umbrella = "Да, возьмите зонт";
        else if (rainChance >= 25) umbrella = "Возможен, лучше взять";
        else umbrella = "Не нужен";

        String shoes;
        // A temperature at or below zero, or snow with a chance of at least 30, picks warm boots
        // before any rain or warmth check.
        if (t <= 0 || (data.isSnow() && rainChance >= 30)) shoes = "Тёплые ботинки, нескользящая подошва";
        else if (rainChance >= 40) shoes = "Водонепроницаемая обувь";
        else if (t >= 22) shoes = "Кроссовки или сандалии";
        else shoes = "Закрытые кроссовки или ботинки";

        String accessories;
        // The combined cold-and-windy case must come first, otherwise the t <= 0 branch would
        // shadow it.
        if (t <= 0 && wind >= 8) accessories = "Шапка, перчатки, шарф";
        else if (t <= 0) accessories = "Шапка и перчатки";
        else if (wind >= 8) accessories = "Шарф, ветрозащита";
        else if (rainChance >= 50) accessories = "Влажные салфетки для обуви";
        else accessories = "Без лишнего";

        return new String[]{clothes, jacket, umbrella, shoes, accessories};
    }
}
