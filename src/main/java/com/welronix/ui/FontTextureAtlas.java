package com.welronix.ui;

import com.welronix.system.ConcreteFont;

import java.util.Hashtable;

/**
 * The atlas of a bitmap font's page, from which Label's glyph sprites take their characters.
 */
public class FontTextureAtlas extends TextureAtlas {
	private final ConcreteFont font;
	private final TextureImage page;
	private final Hashtable<Character, SubtextureInfo> characters = new Hashtable<Character, SubtextureInfo>();

	private FontTextureAtlas(ConcreteFont font) {
		this.font = font;
		page = (TextureImage) font.getImage();
		texture = page.getTexture();
	}

	/** Returns the font's atlas, made once and kept while it is in use. */
	public static FontTextureAtlas getAtlasForFont(ConcreteFont font) {
		synchronized (cache) {
			FontTextureAtlas atlas = (FontTextureAtlas) cache.get(font);
			if (atlas == null) {
				atlas = new FontTextureAtlas(font);
				cache.put(font, atlas);
			}
			return atlas;
		}
	}

	/**
	 * Returns where the character's glyph lies in the texture, or null when the font has no glyph
	 * for it.
	 */
	public SubtextureInfo getInfoForCharacter(char c) {
		SubtextureInfo info = characters.get(Character.valueOf(c));
		if (info == null) {
			ConcreteFont.CharacterInfo glyph = font.getCharacterInfo(c);
			if (glyph == null)
				return null;
			info = new SubtextureInfo();
			info.name = String.valueOf(c);
			info.x = page.getX() + glyph.x;
			info.y = page.getY() + glyph.y;
			info.width = glyph.width;
			info.height = glyph.height;
			float textureWidth = texture.getWidth(), textureHeight = texture.getHeight();
			info.texMinX = info.x / textureWidth;
			info.texMaxX = (info.x + info.width) / textureWidth;
			info.texMinY = info.y / textureHeight;
			info.texMaxY = (info.y + info.height) / textureHeight;
			characters.put(Character.valueOf(c), info);
		}
		return info;
	}
}
