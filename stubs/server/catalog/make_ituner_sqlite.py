# Part of the catalog stand-in: makes the bundled catalog database src/main/assets/ituner.sqlite (the file DatabaseManager
# installs) from catalog.json: the rows present at "bundled_timestamp", the tables the greenDAO
# layer creates (same columns), settings with the schema version 1.48.0 and the server timestamp,
# and PRAGMA user_version = DaoMaster.SCHEMA_VERSION. Run: python3 make_ituner_sqlite.py
import json, os, sqlite3

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "../../../src/main/assets/ituner.sqlite")
SCHEMA_VERSION = 1
TYPES = {"L": "INTEGER", "S": "TEXT", "B": "INTEGER", "F": "REAL", "I": "INTEGER"}
# table: (key column, [(column, type)], extra constraint) as in the generated *Dao.createTable
TABLES = [
    ("country", "id", "id:L name:S code:S flag_url:S show_in_list:B use_states:B", ""),
    ("state", "id", "id:L name:S country:L", ""),
    ("city", "id", "id:L name:S latitude:F longitude:F state:L country:L", ""),
    ("genre", "id", "id:L name:S", ""),
    ("stream", "id", "id:L radio:L url:S params:S", ""),
    ("radio", "id", "id:L name:S country:L ord:L image_url:S hidden:B has_metadata:B ignore_metadata:B geolocation_codes:S regional_slug:S status:S", ""),
    ("radios_cities", "id", "id:L radio:L city:L frequency:S", ""),
    ("radios_genres", "id", "id:L radio:L genre:L", ""),
    ("radio_list", "id", "id:L name:S ord:L", ""),
    ("radio_list_detail", "id", "id:L radio_list:L radio:L rank:L", ""),
    ("podcasts", "id", "id:L name:S artist:S description:S image_url:S", ""),
    ("user_selected_entities", None, "id:L type:I subtype:I timestamp:L n_ord:I", ', UNIQUE ("id","type","subtype") ON CONFLICT REPLACE'),
    ("settings", "key", "key:S value:S", ""),
    ("operation", "id", "id:L type:S data:S", ""),
    ("app_usage_event", "id", "id:L session_id:S date:S startup:B", ""),
    ("app_playback_event", "id", "id:L radio:L stream:L success:B start_date:S play_date:S end_date:S metadata:B error_code:S error_domain:S error_description:S source:S", ""),
    ("app_song_event", "id", "id:L radio:L song:L metadata:S start_date:S end_date:S was_zapping:B increased_volume:B", ""),
    ("app_podcast_event", "id", "id:L podcast:L episode:L time_played:L start_date:S play_date:S success:B", ""),
    ("app_volume_change_event", "id", "id:L start_date:S start_volume:F end_volume:F", ""),
]
CATALOG = {"country": "countries", "state": "states", "city": "cities", "genre": "genres", "stream": "streams",
           "radio": "radios", "radios_cities": "radios_cities", "radios_genres": "radios_genres",
           "radio_list": "radio_lists", "radio_list_detail": "radio_list_details"}

data = json.load(open(os.path.join(HERE, "catalog.json")))
os.makedirs(os.path.dirname(OUT), exist_ok=True)
if os.path.exists(OUT):
    os.remove(OUT)
db = sqlite3.connect(OUT)
for table, key, cols, constraint in TABLES:
    cols = [c.split(":") for c in cols.split()]
    defs = ",".join('"%s" %s%s' % (c, TYPES[t], " PRIMARY KEY" if c == key else "") for c, t in cols)
    db.execute('CREATE TABLE "%s" (%s%s);' % (table, defs, constraint))
    for row in data.get(CATALOG.get(table, ""), []):
        if row.get("since", 0) > data["bundled_timestamp"]:
            continue
        names = [c for c, _ in cols]
        db.execute('INSERT INTO "%s" (%s) VALUES (%s)' % (table, ",".join('"%s"' % n for n in names), ",".join("?" * len(names))),
                   [row.get(n) for n in names])
db.executemany('INSERT INTO settings (key, value) VALUES (?, ?)', [
    ("setting_key.database_version", "1.48.0"),
    ("setting_key.server_timestamp", str(data["bundled_timestamp"])),
])
db.execute("PRAGMA user_version = %d" % SCHEMA_VERSION)
db.commit()
db.execute("VACUUM")
db.close()
print(OUT, os.path.getsize(OUT))
