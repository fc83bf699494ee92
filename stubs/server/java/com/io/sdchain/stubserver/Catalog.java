package com.io.sdchain.stubserver;

import static com.io.sdchain.stubserver.StubServer.obj;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.io.sdchain.stubserver.StubServer.Call;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reference data from seed.json, changeable through /stub/ endpoints: issued currencies (which are
 * also the SDA markets), countries, news, releases and the SDA price series.
 */
final class Catalog {

    private static final long HOUR = 3_600_000L;

    static final class Currency {
        String currency, issuer, limit, decimals;
        int color;
    }

    private static final class News {
        String id, type, title, content;
        long created;
        int reads;
    }

    final List<Currency> currencies = new ArrayList<>();
    final String baseDecimals;
    private final List<Object> countries = new ArrayList<>();
    private final List<News> news = new ArrayList<>();
    /** Price points {epoch ms, CNY, USD}, oldest first. */
    private final List<Object[]> prices = new ArrayList<>();
    private final JsonObject detail;
    private final BigDecimal usdPerCny;
    private String versionCode, minVersionCode, desc, url;

    Catalog(StubServer s) {
        JsonObject seed = s.seed;
        baseDecimals = seed.get("baseDecimals").getAsString();
        for (JsonElement e : seed.getAsJsonArray("currencies")) {
            JsonObject o = e.getAsJsonObject();
            addCurrency(o.get("currency").getAsString(), o.get("issuer").getAsString(), o.get("limit").getAsString(),
                    o.get("decimals").getAsString(), Integer.parseInt(o.get("color").getAsString().substring(1), 16));
        }
        for (JsonElement e : seed.getAsJsonArray("countries")) {
            countries.add(s.gson.fromJson(e, Map.class));
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("news")) {
            JsonObject o = e.getAsJsonObject();
            addNews(o.get("type").getAsString(), o.get("title").getAsString(), o.get("content").getAsString(),
                    now - o.get("hoursAgo").getAsLong() * HOUR);
        }
        JsonObject release = seed.getAsJsonObject("release");
        versionCode = release.get("versionCode").getAsString();
        minVersionCode = release.get("minVersionCode").getAsString();
        desc = release.get("desc").getAsString();
        url = release.get("url").getAsString();
        JsonObject market = seed.getAsJsonObject("market");
        detail = market.getAsJsonObject("detail");
        usdPerCny = market.get("usdPerCny").getAsBigDecimal();
        List<JsonElement> hourly = new ArrayList<>();
        market.getAsJsonArray("hourlyCny").forEach(hourly::add);
        long last = now / HOUR * HOUR;
        for (int i = 0; i < hourly.size(); i++) {
            addPrice(last - (hourly.size() - 1 - i) * HOUR, hourly.get(i).getAsBigDecimal(), null);
        }

        s.route("api/basic/noauth/area_list", c -> countries);
        s.route("api/basic/noauth/check_version", this::version);
        s.route("api/basic/common/market", c -> obj("detail", detail, "marketData", marketData()));
        s.route("api/basic/common/news_list", this::newsList);
        s.route("api/basic/common/news_detail", c -> {
            for (News n : news) {
                if (n.id.equals(c.need("newsId"))) {
                    n.reads++;
                    return obj("title", n.title, "content", n.content, "created_time", String.valueOf(n.created));
                }
            }
            throw c.fail("fail_news_not_exist", c.t("News not found", "资讯不存在"));
        });
        s.route("api/order/all_currency_list", c -> {
            List<Object> list = new ArrayList<>();
            for (Currency k : currencies) list.add(obj("currency", k.currency, "counterparty", k.issuer));
            return list;
        });
        s.route("api/order/market_list", c -> {
            List<Object> list = new ArrayList<>();
            for (Currency k : currencies) {
                list.add(obj("currency", k.currency, "issuer", k.issuer, "decimals", k.decimals,
                        "baseCurrency", "SDA", "baseIssuer", "", "baseDecimals", baseDecimals));
            }
            return list;
        });
        s.route("stub/price", c -> {
            addPrice(System.currentTimeMillis(), new BigDecimal(c.need("cny")), c.get("usd").isEmpty() ? null : new BigDecimal(c.get("usd")));
            return marketData();
        });
        s.route("stub/release", c -> {
            versionCode = c.need("versionCode");
            minVersionCode = c.has("minVersionCode") ? c.get("minVersionCode") : minVersionCode;
            desc = c.has("desc") ? c.get("desc") : desc;
            url = c.has("url") ? c.get("url") : url;
            return obj();
        });
        s.route("stub/news", c -> {
            addNews(c.has("type") ? c.get("type") : "0", c.need("title"), c.need("content"), System.currentTimeMillis());
            return obj("newsId", news.get(news.size() - 1).id);
        });
    }

    private void addCurrency(String code, String issuer, String limit, String decimals, int color) {
        Currency k = new Currency();
        k.currency = code;
        k.issuer = issuer;
        k.limit = limit;
        k.decimals = decimals;
        k.color = color;
        currencies.add(k);
    }

    private void addNews(String type, String title, String content, long created) {
        News n = new News();
        n.id = String.valueOf(news.size() + 1);
        n.type = type;
        n.title = title;
        n.content = content;
        n.created = created;
        news.add(n);
    }

    private void addPrice(long time, BigDecimal cny, BigDecimal usd) {
        prices.add(new Object[]{time, cny, usd != null ? usd : cny.multiply(usdPerCny).setScale(6, RoundingMode.HALF_UP)});
    }

    Currency find(String code, String issuer) {
        for (Currency k : currencies) if (k.currency.equals(code) && k.issuer.equals(issuer)) return k;
        return null;
    }

    /** Icon URL of a catalogue currency, "" for others. */
    String pic(Call c, String code, String issuer) {
        return find(code, issuer) == null ? "" : c.base() + "static/currency/" + code + ".png";
    }

    byte[] icon(String path) {
        String code = path.substring("static/currency/".length()).replace(".png", "");
        for (Currency k : currencies) if (k.currency.equals(code)) return Codec.iconPng(k.color);
        return null;
    }

    /** The last price point at or before the time (the first one when none is). */
    private Object[] priceAt(long time) {
        Object[] found = prices.get(0);
        for (Object[] p : prices) if ((long) p[0] <= time) found = p;
        return found;
    }

    private Map<String, Object> marketData() {
        Object[] last = prices.get(prices.size() - 1);
        long t = (long) last[0];
        StringBuilder kLine = new StringBuilder();
        for (int k = 27; k >= 0; k--) {
            kLine.append(Ledger.plain((BigDecimal) priceAt(t - k * 6 * HOUR)[1])).append(k > 0 ? "," : "");
        }
        return obj("price_cny", Ledger.plain((BigDecimal) last[1]), "price_usd", Ledger.plain((BigDecimal) last[2]),
                "percent_change_1h", change(last, t - HOUR), "percent_change_24h", change(last, t - 24 * HOUR),
                "percent_change_7d", change(last, t - 168 * HOUR), "times", t, "kLine", kLine.toString());
    }

    private String change(Object[] last, long since) {
        BigDecimal old = (BigDecimal) priceAt(since)[1], now = (BigDecimal) last[1];
        return Ledger.plain(now.subtract(old).multiply(BigDecimal.valueOf(100)).divide(old, 2, RoundingMode.HALF_UP));
    }

    private Object version(Call c) {
        int asked;
        try {
            asked = Integer.parseInt(c.get("versionCode").trim());
        } catch (NumberFormatException e) {
            asked = 0;
        }
        boolean need = asked < Integer.parseInt(versionCode), force = asked < Integer.parseInt(minVersionCode);
        return obj("versionCode", versionCode, "desc", desc, "url", url, "needUpdate", need, "forceUpdate", force);
    }

    private Object newsList(Call c) {
        String type = c.get("type").isEmpty() ? "0" : c.get("type");
        int rows = Ledger.intOr(c.get("rows"), 15), page = Math.max(1, Ledger.intOr(c.get("page"), 1));
        List<News> mine = new ArrayList<>();
        for (News n : news) if (n.type.equals(type)) mine.add(n);
        mine.sort((a, b) -> Long.compare(b.created, a.created));
        List<Object> list = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = (page - 1) * rows; i < Math.min(mine.size(), page * rows); i++) {
            News n = mine.get(i);
            long minutes = Math.max(0, (now - n.created) / 60_000);
            String diff = minutes < 60 ? minutes + c.t(" minutes ago", "分钟前")
                    : minutes < 1440 ? minutes / 60 + c.t(" hours ago", "小时前") : minutes / 1440 + c.t(" days ago", "天前");
            list.add(obj("newsId", n.id, "title", n.title, "created_time", String.valueOf(n.created),
                    "readNum", String.valueOf(n.reads), "timeDiff", diff));
        }
        return list;
    }
}
