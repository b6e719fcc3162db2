package app.support;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the YouTube Android Player API's table of translated texts for its recovery dialog
 * (player error, get/enable/update the YouTube app), which the app calls under this name. Holds
 * German, Spanish, French and Brazilian Portuguese; any other locale keeps the texts it is given.
 */
public final class ActionRegistry {

    private static final String[] KEYS = {
            "error_initializing_player",
            "get_youtube_app_title", "get_youtube_app_text", "get_youtube_app_action",
            "enable_youtube_app_title", "enable_youtube_app_text", "enable_youtube_app_action",
            "update_youtube_app_title", "update_youtube_app_text", "update_youtube_app_action"};

    private static final Map<String, String[]> TEXTS = new HashMap<String, String[]>();

    static {
        TEXTS.put("de", new String[]{
                "Beim Initialisieren des YouTube-Players ist ein Fehler aufgetreten.",
                "YouTube App herunterladen",
                "Diese App funktioniert nicht ohne die YouTube App, die auf deinem Gerät fehlt.",
                "YouTube App herunterladen",
                "YouTube App aktivieren",
                "Diese App funktioniert nur, wenn du die YouTube App aktivierst.",
                "YouTube App aktivieren",
                "YouTube App aktualisieren",
                "Diese App funktioniert nur, wenn du die YouTube App aktualisierst.",
                "YouTube App aktualisieren"});
        TEXTS.put("es", new String[]{
                "Se ha producido un error al iniciar el reproductor de YouTube.",
                "Descargar YouTube",
                "Esta aplicación no funcionará sin la aplicación YouTube, que no está instalada en el dispositivo.",
                "Descargar YouTube",
                "Habilitar YouTube",
                "Esta aplicación no funcionará a menos que habilites la aplicación YouTube.",
                "Habilitar YouTube",
                "Actualizar YouTube",
                "Esta aplicación no funcionará a menos que actualices la aplicación YouTube.",
                "Actualizar YouTube"});
        TEXTS.put("fr", new String[]{
                "Une erreur s'est produite lors de l'initialisation du lecteur YouTube.",
                "Télécharger l'application YouTube",
                "Cette application ne fonctionnera pas sans l'application YouTube, qui n'est pas installée sur votre appareil.",
                "Télécharger l'application YouTube",
                "Activer l'application YouTube",
                "Cette application ne fonctionnera que si vous activez l'application YouTube.",
                "Activer l'application YouTube",
                "Mettre à jour l'application YouTube",
                "Cette application ne fonctionnera que si vous mettez à jour l'application YouTube.",
                "Mettre à jour l'application YouTube"});
        TEXTS.put("pt_BR", new String[]{
                "Ocorreu um erro ao inicializar o player do YouTube.",
                "Obter o app YouTube",
                "Este app não funcionará sem o app YouTube, que não está instalado no seu dispositivo.",
                "Obter o app YouTube",
                "Ativar o app YouTube",
                "Este app só funcionará se você ativar o app YouTube.",
                "Ativar o app YouTube",
                "Atualizar o app YouTube",
                "Este app só funcionará se você atualizar o app YouTube.",
                "Atualizar o app YouTube"});
    }

    /** Puts the texts for the locale key ("de", "pt_BR") over the ones in the map, if it has them. */
    public static void putLocalizedStrings(Map<String, String> strings, String localeKey) {
        String[] texts = TEXTS.get(localeKey);
        if (texts == null) {
            return;
        }
        for (int i = 0; i < KEYS.length; i++) {
            strings.put(KEYS[i], texts[i]);
        }
    }
}
