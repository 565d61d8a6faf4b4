package ru.lanvivan.reader.screens;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5: logged out, a demo book on the landing screen opens in the reader. */
public class DemoBookTest extends ReaderHarness {

    @Test
    public void aDemoCoverOpensTheBookInTheReader() {
        launch();
        openBook("Тихая пристань");
        assertTrue(page().startsWith("Глава первая. Дом у реки Дом стоял на самом краю деревни"));
        turn(false);
        assertTrue(page().startsWith("тяжёлый самовар на подоконнике"));
    }
}
