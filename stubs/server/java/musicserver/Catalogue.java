// Catalogue of the music server stand-in (stubs/server), a stand-in for the app's music server used
// by the app's tests and the README's start command: the rows read from data/catalogue.txt plus the
// state the app changes while the server runs (favourites, ratings, profiles, reports, suggestions).
package musicserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalogue {

    static final class Category {
        String id, name, image;
    }

    static final class Artist {
        String id, name, image;
    }

    static final class Album {
        String id, artistId, name, image;
    }

    static final class Song {
        String id, catId, albumId, artistId, title, audio, image, description;
        int views, downloads;
        /** user id -> rate 1..5 */
        final Map<String, Integer> ratings = new LinkedHashMap<>();

        int rateAvg() {
            if (ratings.isEmpty()) return 0;
            int sum = 0;
            for (int r : ratings.values()) sum += r;
            return (int) Math.round((double) sum / ratings.size());
        }
    }

    static final class Playlist {
        String id, name, image;
        List<String> songIds;
    }

    static final class Banner {
        String id, title, sortInfo, image;
        List<String> songIds;
    }

    static final class User {
        String id, name, email, password, phone;
        final Set<String> favourites = new LinkedHashSet<>();
    }

    String versionCode = "1";
    boolean updateEnabled = false;
    String updateMessage = "";
    String releaseNote = "";
    /** When set, user_rating answers this user_rate as it is (a server may send "4.5" or ""). */
    String userRateAnswer;

    final Map<String, Category> categories = new LinkedHashMap<>();
    final Map<String, Artist> artists = new LinkedHashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, Song> songs = new LinkedHashMap<>();
    final Map<String, Playlist> playlists = new LinkedHashMap<>();
    final Map<String, Banner> banners = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();

    final List<String> reports = new ArrayList<>();
    final List<String> suggestions = new ArrayList<>();

    User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    static Catalogue load(Path file) throws IOException {
        Catalogue c = new Catalogue();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            try {
                c.add(f);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        return c;
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "version":
                need(f, 5);
                versionCode = f[1];
                updateEnabled = Boolean.parseBoolean(f[2]);
                updateMessage = f[3];
                releaseNote = f[4];
                break;
            case "category": {
                need(f, 4);
                Category x = new Category();
                x.id = f[1]; x.name = f[2]; x.image = f[3];
                categories.put(x.id, x);
                break;
            }
            case "artist": {
                need(f, 4);
                Artist x = new Artist();
                x.id = f[1]; x.name = f[2]; x.image = f[3];
                artists.put(x.id, x);
                break;
            }
            case "album": {
                need(f, 5);
                Album x = new Album();
                x.id = f[1]; x.artistId = ref(artists, f[2]); x.name = f[3]; x.image = f[4];
                albums.put(x.id, x);
                break;
            }
            case "song": {
                need(f, 11);
                Song x = new Song();
                x.id = f[1]; x.catId = ref(categories, f[2]); x.albumId = ref(albums, f[3]);
                x.artistId = ref(artists, f[4]); x.title = f[5]; x.audio = f[6]; x.image = f[7];
                x.views = Integer.parseInt(f[8]); x.downloads = Integer.parseInt(f[9]);
                x.description = f[10];
                songs.put(x.id, x);
                break;
            }
            case "playlist": {
                need(f, 5);
                Playlist x = new Playlist();
                x.id = f[1]; x.name = f[2]; x.image = f[3]; x.songIds = songIds(f[4]);
                playlists.put(x.id, x);
                break;
            }
            case "banner": {
                need(f, 6);
                Banner x = new Banner();
                x.id = f[1]; x.title = f[2]; x.sortInfo = f[3]; x.image = f[4]; x.songIds = songIds(f[5]);
                banners.put(x.id, x);
                break;
            }
            case "user": {
                need(f, 7);
                User x = new User();
                x.id = f[1]; x.name = f[2]; x.email = f[3]; x.password = f[4]; x.phone = f[5];
                x.favourites.addAll(songIds(f[6]));
                users.put(x.id, x);
                break;
            }
            case "rating": {
                need(f, 4);
                Song s = songs.get(ref(songs, f[1]));
                int rate = Integer.parseInt(f[3]);
                if (rate < 1 || rate > 5) throw new IllegalArgumentException("rate must be 1..5");
                s.ratings.put(ref(users, f[2]), rate);
                break;
            }
            default:
                throw new IllegalArgumentException("unknown record kind '" + f[0].toLowerCase(Locale.ROOT) + "'");
        }
    }

    private static void need(String[] f, int count) {
        if (f.length != count) {
            throw new IllegalArgumentException(f[0] + " needs " + count + " fields, has " + f.length);
        }
    }

    private static String ref(Map<String, ?> rows, String id) {
        if (!rows.containsKey(id)) throw new IllegalArgumentException("unknown id " + id + " (define it earlier)");
        return id;
    }

    private List<String> songIds(String field) {
        List<String> ids = new ArrayList<>();
        if (field.trim().isEmpty()) return ids;
        for (String id : field.split(",")) ids.add(ref(songs, id.trim()));
        return ids;
    }
}
