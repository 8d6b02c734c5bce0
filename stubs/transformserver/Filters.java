// Stand-in for the app's transform servers: the simple filters that TransformServer applies by name.
package transformserver;

import java.awt.image.BufferedImage;

final class Filters {
    private Filters() {
    }

    /** The picture through the named filter, or null for a name the server doesn't know. */
    static BufferedImage apply(String filterName, BufferedImage image) {
        switch (filterName) {
            case "toonify_mbx":
                return darkEdges(posterise(image, 4, 1f, false), image);
            case "toonify_orig":
                return posterise(image, 6, 1f, false);
            case "anime_mbx":
                return darkEdges(posterise(image, 3, 1.5f, false), image);
            case "pencil_mbx":
                return pencil(image);
            case "special_mbx":
                return darkEdges(posterise(image, 5, 1f, true), image);
            default:
                return null;
        }
    }

    /** Each channel cut to a few levels, after scaling the saturation or turning it sepia. */
    private static BufferedImage posterise(BufferedImage image, int levels, float saturation, boolean sepia) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                float r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                float grey = 0.299f * r + 0.587f * g + 0.114f * b;
                if (sepia) {
                    r = grey * 1.07f + 20;
                    g = grey * 0.74f + 20;
                    b = grey * 0.43f + 10;
                } else {
                    r = grey + (r - grey) * saturation;
                    g = grey + (g - grey) * saturation;
                    b = grey + (b - grey) * saturation;
                }
                out.setRGB(x, y, (level(r, levels) << 16) | (level(g, levels) << 8) | level(b, levels));
            }
        }
        return out;
    }

    private static int level(float value, int levels) {
        float clamped = Math.max(0, Math.min(255, value));
        return Math.round(Math.round(clamped * (levels - 1) / 255f) * 255f / (levels - 1));
    }

    /** Black where the source's brightness changes sharply. */
    private static BufferedImage darkEdges(BufferedImage picture, BufferedImage source) {
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                if (gradient(source, x, y) > 80) picture.setRGB(x, y, 0x202020);
            }
        }
        return picture;
    }

    /** A grey sketch: white paper with darker strokes where the brightness changes. */
    private static BufferedImage pencil(BufferedImage image) {
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int grey = 255 - Math.min(255, Math.round(gradient(image, x, y) * 1.5f));
                out.setRGB(x, y, (grey << 16) | (grey << 8) | grey);
            }
        }
        return out;
    }

    /** Sobel magnitude of the brightness at x, y, the border repeated. */
    private static float gradient(BufferedImage image, int x, int y) {
        float gx = 0, gy = 0;
        int[][] kx = {{-1, 0, 1}, {-2, 0, 2}, {-1, 0, 1}};
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                float l = luma(image, x + dx, y + dy);
                gx += kx[dy + 1][dx + 1] * l;
                gy += kx[dx + 1][dy + 1] * l;
            }
        }
        return (float) Math.sqrt(gx * gx + gy * gy);
    }

    private static float luma(BufferedImage image, int x, int y) {
        int rgb = image.getRGB(Math.max(0, Math.min(image.getWidth() - 1, x)), Math.max(0, Math.min(image.getHeight() - 1, y)));
        return 0.299f * ((rgb >> 16) & 0xff) + 0.587f * ((rgb >> 8) & 0xff) + 0.114f * (rgb & 0xff);
    }
}
