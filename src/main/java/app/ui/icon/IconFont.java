/*
 * Lists the icon font families that can be loaded, each tied to the asset path of its font file.
 * FontCache uses fontPath both as the asset to open and as the cache key.
 */
package app.ui.icon;

public enum IconFont {

    FONTAWESOME_REGULAR("fontawesome/Font_Awesome_5_Pro_Regular_400.otf"),
    FONTAWESOME_LIGHT("fontawesome/Font_Awesome_5_Pro_Light_300.otf"),
    FONTAWESOME_SOLID("fontawesome/Font_Awesome_5_Pro_Solid_900.otf"),
    FONTAWESOME_BRANDS("fontawesome/Font_Awesome_5_Brands_Regular_400.otf"),
    FONTAWESOME_DUOTONE("fontawesome/Font_Awesome_5_Duotone_Solid_900.otf"),
    MATERIAL_ICON("material/Material_Icons_Regular.ttf");

    public String fontPath;

    IconFont(String path) {
        this.fontPath = path;
    }

}
