/*
 * Holds a fixed in-memory list of common travel phrases, each written in Chinese, German, English
 * and Italian. Callers read the list directly, and nothing adds to it or changes it at runtime.
 */
package com.prilaro.app

object PhraseBook {

    /**
     * Each field holds the same sentence in one language. Entries are built positionally in the
     * order zh, de, en, it, so a new entry written in another order would store the wrong text
     * under each field.
     */
    data class Phrase(val zh: String, val de: String, val en: String, val it: String)

    /**
     * Read-only list built when the object is first used. It has twelve entries, so valid indices
     * are 0 to 11.
     */
    val phrases = listOf(
        Phrase("你好，请问洗手间在哪里？", "Hallo, wo ist bitte die Toilette?", "Hello, where is the restroom?", "Salve, dov'è il bagno?"),
        Phrase("这个多少钱？", "Wie viel kostet das?", "How much is this?", "Quanto costa questo?"),
        Phrase("我要点这个菜。", "Ich möchte dieses Gericht bestellen.", "I would like to order this dish.", "Vorrei ordinare questo piatto."),
        Phrase("请给我一张去市中心的地图。", "Bitte geben Sie mir eine Karte ins Stadtzentrum.", "Please give me a map to the city center.", "Per favore, mi dia una mappa per il centro città."),
        Phrase("最近的地铁站怎么走？", "Wie komme ich zur nächsten U-Bahn-Station?", "How do I get to the nearest subway station?", "Come si arriva alla stazione della metro più vicina?"),
        Phrase("我迷路了，你能帮我吗？", "Ich habe mich verirrt, können Sie mir helfen?", "I'm lost, can you help me?", "Mi sono perso, può aiutarmi?"),
        Phrase("请帮我叫一辆出租车。", "Bitte rufen Sie mir ein Taxi.", "Please call me a taxi.", "Per favore, mi chiami un taxi."),
        Phrase("我对花生过敏。", "Ich bin allergisch gegen Erdnüsse.", "I'm allergic to peanuts.", "Sono allergico alle arachidi."),
        Phrase("可以刷卡吗？", "Kann ich mit Karte bezahlen?", "Can I pay by card?", "Posso pagare con la carta?"),
        Phrase("谢谢你的帮助。", "Vielen Dank für Ihre Hilfe.", "Thank you for your help.", "Grazie per il suo aiuto."),
        Phrase("请再说一遍。", "Können Sie das bitte wiederholen?", "Could you say that again?", "Può ripetere, per favore?"),
        Phrase("我要办理入住。", "Ich möchte einchecken.", "I would like to check in.", "Vorrei fare il check-in.")
    )
}
