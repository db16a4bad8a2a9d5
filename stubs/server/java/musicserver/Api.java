// Method handling of the music server stand-in (stubs/server), a stand-in for the app's music server
// used by the app's tests and the README's start command. Turns one form post (method_name, page, ...)
// into the {"ONLINE_MP3": ...} answer that the app's tasks in app.async.task parse.
package musicserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Api {
    private final Catalogue c;
    private final int pageSize;
    /** Rows in each list of the home answer (latest artists/albums, trending songs). */
    private final int homeRows;

    Api(Catalogue catalogue, int pageSize, int homeRows) {
        this.c = catalogue;
        this.pageSize = pageSize;
        this.homeRows = homeRows;
    }

    /** form: the decoded fields; base: "http://host:port/" the request came in on. */
    Object answer(Map<String, String> form, String base) {
        return Json.obj("ONLINE_MP3", method(new Request(form, base)));
    }

    private static final class Request {
        final Map<String, String> form;
        final String base;

        Request(Map<String, String> form, String base) {
            this.form = form;
            this.base = base;
        }

        String get(String key) {
            String v = form.get(key);
            return v == null ? "" : v.trim();
        }
    }

    private Object method(Request r) {
        String page = r.get("page");
        String userId = r.get("user_id");
        switch (r.get("method_name")) {
            case "home": return home(r);
            case "latest": {
                List<Catalogue.Song> list = new ArrayList<>(c.songs.values());
                list.sort(Comparator.comparing((Catalogue.Song s) -> num(s.id)).reversed());
                return songs(page(list, page), r);
            }
            case "all_songs": return songs(page(new ArrayList<>(c.songs.values()), page), r);
            case "get_favourite_post": {
                Catalogue.User u = c.users.get(userId);
                String type = r.get("type");
                if (u == null || !(type.isEmpty() || type.equalsIgnoreCase("song"))) return new ArrayList<>();
                return songs(page(byIds(new ArrayList<>(u.favourites)), page), r);
            }
            case "album_list": return albums(page(new ArrayList<>(c.albums.values()), page), r);
            case "artist_list": return artists(page(new ArrayList<>(c.artists.values()), page), r);
            case "cat_list": {
                List<Object> out = new ArrayList<>();
                for (Catalogue.Category x : page(new ArrayList<>(c.categories.values()), page)) {
                    out.add(Json.obj("cid", x.id, "category_name", x.name, "category_image", media(r, x.image)));
                }
                return out;
            }
            case "playlist": {
                List<Object> out = new ArrayList<>();
                for (Catalogue.Playlist x : page(new ArrayList<>(c.playlists.values()), page)) {
                    out.add(Json.obj("pid", x.id, "playlist_name", x.name,
                            "playlist_image", media(r, x.image), "playlist_image_thumb", media(r, x.image)));
                }
                return out;
            }
            case "artist_album_list": {
                List<Catalogue.Album> list = new ArrayList<>();
                for (Catalogue.Album a : c.albums.values()) if (a.artistId.equals(r.get("id"))) list.add(a);
                return albums(page(list, page), r);
            }
            case "cat_songs": {
                List<Catalogue.Song> list = new ArrayList<>();
                for (Catalogue.Song s : c.songs.values()) if (s.catId.equals(r.get("cat_id"))) list.add(s);
                return songs(page(list, page), r);
            }
            case "album_songs": {
                List<Catalogue.Song> list = new ArrayList<>();
                for (Catalogue.Song s : c.songs.values()) if (s.albumId.equals(r.get("album_id"))) list.add(s);
                return songs(page(list, page), r);
            }
            case "artist_name_songs": {
                String name = spaces(r.get("artist_name"));
                List<Catalogue.Song> list = new ArrayList<>();
                for (Catalogue.Song s : c.songs.values()) {
                    if (c.artists.get(s.artistId).name.equalsIgnoreCase(name)) list.add(s);
                }
                return songs(page(list, page), r);
            }
            case "playlist_songs": {
                Catalogue.Playlist p = c.playlists.get(r.get("playlist_id"));
                if (p == null) return new ArrayList<>();
                return songs(page(byIds(p.songIds), page), r);
            }
            case "song_search": return search(r);
            case "user_login": {
                Catalogue.User u = c.userByEmail(r.get("email"));
                if (u == null || !u.password.equals(r.get("password")) || r.get("password").isEmpty()) {
                    return status("0", "Email or password is incorrect");
                }
                return List.of(Json.obj("success", "1", "msg", "Login successful", "user_id", u.id,
                        "name", u.name, "email", u.email, "auth_id", u.id));
            }
            case "user_profile": {
                Catalogue.User u = c.users.get(userId);
                if (u == null) return new ArrayList<>();
                return List.of(Json.obj("success", "1", "user_id", u.id, "name", u.name,
                        "email", u.email, "phone", u.phone));
            }
            case "user_profile_update": return updateProfile(r);
            case "forgot_pass":
                return c.userByEmail(r.get("email")) == null || r.get("email").isEmpty()
                        ? status("0", "Email not found")
                        : status("1", "Password sent to your email");
            case "song_report": {
                Catalogue.Song s = c.songs.get(r.get("id"));
                if (s == null) return status("0", "Song not found");
                if (r.get("report").isEmpty()) return status("0", "Please write your report");
                c.reports.add(s.id + "|" + userId + "|" + r.get("report"));
                return status("1", "Report submitted");
            }
            case "user_suggestion": {
                if (r.get("report").isEmpty()) return status("0", "Please write your suggestion");
                c.suggestions.add(userId + "|" + r.get("name") + "|" + r.get("email") + "|" + r.get("report"));
                return status("1", "Thanks for your suggestion");
            }
            case "song_rating": {
                Catalogue.Song s = c.songs.get(r.get("id"));
                int rate = num(r.get("rate"));
                if (s == null) return status("0", "Song not found");
                if (!c.users.containsKey(userId)) return status("0", "Please login to rate");
                if (rate < 1 || rate > 5) return status("0", "Rate must be 1 to 5");
                s.ratings.put(userId, rate);
                return List.of(Json.obj("success", "1", "msg", "Thanks for rating",
                        "rate_avg", String.valueOf(s.rateAvg())));
            }
            case "user_rating": {
                if (c.userRateAnswer != null) return List.of(Json.obj("user_rate", c.userRateAnswer));
                Catalogue.Song s = c.songs.get(r.get("id"));
                Integer rate = s == null ? null : s.ratings.get(userId);
                return List.of(Json.obj("user_rate", String.valueOf(rate == null ? 0 : rate)));
            }
            case "favourite_post": {
                Catalogue.Song s = c.songs.get(r.get("id"));
                Catalogue.User u = c.users.get(userId);
                if (s == null) return status("0", "Song not found");
                if (u == null) return status("0", "Please login first");
                if (u.favourites.remove(s.id)) return status("1", "Removed from favourite");
                u.favourites.add(s.id);
                return status("1", "Added to favourite");
            }
            case "app_details":
                return List.of(Json.obj("app_version", c.versionCode,
                        "update_enabled", String.valueOf(c.updateEnabled),
                        "update_message", c.updateMessage, "msg", c.releaseNote));
            default:
                return status("0", "Unknown method");
        }
    }

    private Object home(Request r) {
        List<Object> banners = new ArrayList<>();
        for (Catalogue.Banner b : c.banners.values()) {
            banners.add(Json.obj("bid", b.id, "banner_title", b.title, "banner_sort_info", b.sortInfo,
                    "banner_image", media(r, b.image), "total_songs", String.valueOf(b.songIds.size()),
                    "songs_list", songs(byIds(b.songIds), r)));
        }
        List<Catalogue.Artist> artists = new ArrayList<>(c.artists.values());
        Collections.reverse(artists);
        List<Catalogue.Album> albums = new ArrayList<>(c.albums.values());
        Collections.reverse(albums);
        List<Catalogue.Song> trending = new ArrayList<>(c.songs.values());
        trending.sort(Comparator.comparingInt((Catalogue.Song s) -> s.views)
                .thenComparingInt(s -> num(s.id)).reversed());
        return Json.obj("home_banner", banners,
                "latest_artist", artists(first(artists, homeRows), r),
                "latest_album", albums(first(albums, homeRows), r),
                "trending_songs", songs(first(trending, homeRows), r));
    }

    private Object search(Request r) {
        String text = spaces(r.get("search_text")).toLowerCase(Locale.ROOT);
        String type = r.get("type").toLowerCase(Locale.ROOT);
        List<Catalogue.Album> albums = new ArrayList<>();
        for (Catalogue.Album a : c.albums.values()) if (a.name.toLowerCase(Locale.ROOT).contains(text)) albums.add(a);
        List<Catalogue.Artist> artists = new ArrayList<>();
        for (Catalogue.Artist a : c.artists.values()) if (a.name.toLowerCase(Locale.ROOT).contains(text)) artists.add(a);
        List<Catalogue.Song> songs = new ArrayList<>();
        for (Catalogue.Song s : c.songs.values()) {
            if (s.title.toLowerCase(Locale.ROOT).contains(text)
                    || c.artists.get(s.artistId).name.toLowerCase(Locale.ROOT).contains(text)) {
                songs.add(s);
            }
        }
        switch (type) {
            case "album": return albums(page(albums, r.get("page")), r);
            case "artist": return artists(page(artists, r.get("page")), r);
            case "song": return songs(page(songs, r.get("page")), r);
            case "":
                return Json.obj("search_album", albums(page(albums, "1"), r),
                        "search_artist", artists(page(artists, "1"), r),
                        "search_songs", songs(page(songs, "1"), r));
            default: return new ArrayList<>();
        }
    }

    private Object updateProfile(Request r) {
        Catalogue.User u = c.users.get(r.get("user_id"));
        if (u == null) return status("0", "User not found");
        String email = r.get("email");
        if (email.isEmpty()) return status("0", "Email address is required");
        Catalogue.User other = c.userByEmail(email);
        if (other != null && other != u) return status("0", "Email address already used");
        u.name = r.get("name");
        u.email = email;
        u.phone = r.get("phone");
        if (!r.get("password").isEmpty()) u.password = r.get("password");
        return status("1", "Profile updated");
    }

    // ---- rows -> JSON ----

    private List<Object> songs(List<Catalogue.Song> list, Request r) {
        Catalogue.User u = c.users.get(r.get("user_id"));
        List<Object> out = new ArrayList<>();
        for (Catalogue.Song s : list) {
            out.add(Json.obj("id", s.id, "cat_id", s.catId,
                    "category_name", c.categories.get(s.catId).name,
                    "mp3_artist", c.artists.get(s.artistId).name,
                    "mp3_title", s.title,
                    "mp3_url", media(r, s.audio),
                    "mp3_description", s.description,
                    "mp3_thumbnail_b", media(r, s.image),
                    "mp3_thumbnail_s", media(r, s.image),
                    "total_rate", String.valueOf(s.ratings.size()),
                    "rate_avg", String.valueOf(s.rateAvg()),
                    "total_views", String.valueOf(s.views),
                    "total_download", String.valueOf(s.downloads),
                    "is_favourite", u != null && u.favourites.contains(s.id)));
        }
        return out;
    }

    private List<Object> albums(List<Catalogue.Album> list, Request r) {
        List<Object> out = new ArrayList<>();
        for (Catalogue.Album a : list) {
            out.add(Json.obj("aid", a.id, "album_name", a.name,
                    "album_image", media(r, a.image), "album_image_thumb", media(r, a.image)));
        }
        return out;
    }

    private List<Object> artists(List<Catalogue.Artist> list, Request r) {
        List<Object> out = new ArrayList<>();
        for (Catalogue.Artist a : list) {
            out.add(Json.obj("id", a.id, "artist_name", a.name,
                    "artist_image", media(r, a.image), "artist_image_thumb", media(r, a.image)));
        }
        return out;
    }

    // ---- helpers ----

    private static List<Object> status(String success, String msg) {
        return List.of(Json.obj("success", success, "msg", msg));
    }

    private static String media(Request r, String file) {
        return r.base + "media/" + file.replace(" ", "%20");
    }

    /** The app sends search_text and artist_name with spaces as "%20". */
    private static String spaces(String s) {
        return s.replace("%20", " ").trim();
    }

    private List<Catalogue.Song> byIds(List<String> ids) {
        List<Catalogue.Song> out = new ArrayList<>();
        for (String id : ids) {
            Catalogue.Song s = c.songs.get(id);
            if (s != null) out.add(s);
        }
        return out;
    }

    /** 1-based page of pageSize rows; "" or "0" (or anything not a positive number) = whole list. */
    private <T> List<T> page(List<T> all, String page) {
        int p = num(page);
        if (p <= 0) return all;
        long from = (long) (p - 1) * pageSize;
        if (from >= all.size()) return new ArrayList<>();
        return new ArrayList<>(all.subList((int) from, (int) Math.min(from + pageSize, all.size())));
    }

    private static <T> List<T> first(List<T> all, int n) {
        return new ArrayList<>(all.subList(0, Math.min(n, all.size())));
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
