/*
 * Renders phenol with IndigoMoleculeRenderer into a byte stream and checks that the output is a
 * PNG whose pixel size equals the width and height given to the constructor, with and without an
 * extra structure argument.
 */
package org.bitbucket.taltato.moleculedatabaseframework.io;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Test;

public class IndigoMoleculeRendererTest {

    private static void assertPng(byte[] png, int w, int h) throws Exception {
        // The first eight bytes must equal the fixed PNG signature before ImageIO decodes the
        // image to read its dimensions.
        byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        assertArrayEquals(sig, Arrays.copyOf(png, 8));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(w, img.getWidth());
        assertEquals(h, img.getHeight());
    }

    @Test
    public void rendersPngOfRequestedSize() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new IndigoMoleculeRenderer(300, 200).renderChemicalStructure("Oc1ccccc1", out);
        assertPng(out.toByteArray(), 300, 200);
        out.reset();
        new IndigoMoleculeRenderer(150, 120).renderChemicalStructure("Oc1ccccc1", out, "c1ccccc1");
        assertPng(out.toByteArray(), 150, 120);
    }
}
