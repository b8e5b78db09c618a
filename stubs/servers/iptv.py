"""Stand-in d'un fournisseur IPTV « Xtream Codes » (hôte iptv.example, http port 80 ou https 443).

Remplace le panneau d'un fournisseur réel, à partir de data/iptv.json (comptes, chaînes de quelques
pays avec ids tvg et logos, films en plusieurs langues et versions, séries, catégories adultes) :
- player_api.php?username=&password= : sans action (ou action inconnue) user_info + server_info ;
  get_live_categories, get_vod_categories, get_series_categories ; get_live_streams,
  get_vod_streams, get_series (category_id facultatif) ; get_series_info&series_id= ;
  get_short_epg&stream_id=&limit= (programmes de guides.py, titres et descriptifs en base64) ;
- get.php?username=&password=&type=m3u_plus|m3u : la même liste en M3U ;
- /live|movie|series/<user>/<pass>/<id>.<ext> : quelques secondes de MPEG-TS avec les pistes audio et
  sous-titres (langues) de l'élément, Range honoré ; un film ou un épisode déclare sa durée (X-Content-Duration) ;
- images : logos (/images/logos/<id>.png) et affiches/fonds sur image.tmdb.org/t/p/<taille>/<nom>.png.
Un mauvais identifiant ou mot de passe est refusé comme le fait un panneau : {"user_info":{"auth":0}}
sur player_api.php, 401 sur get.php et les flux. active_cons compte les flux en cours d'envoi.
"""
import base64
import calendar
import functools
import random
import re
import threading
import time
from urllib.parse import unquote

import guides
from commun import Reponse, donnees, introuvable, octets_servis, png, rep_json, rep_texte

HOTE = "iptv.example"
_actifs = {}
_verrou = threading.Lock()


def _data():
    return donnees("iptv")


def _compte(req_params):
    u, p = req_params.get("username", ""), req_params.get("password", "")
    return next((c for c in _data()["comptes"] if c["utilisateur"] == u and c["mot_de_passe"] == p), None)


def _epoch(jour):
    return calendar.timegm(time.strptime(jour, "%Y-%m-%d"))


def _expire(c):
    return _epoch(c["cree"]) + c["jours"] * 86400


def _actif(c):
    return time.time() < _expire(c)


def _ajoute(id_):
    # Date d'ajout stable, tirée de l'id : les plus grands ids sont les plus récents.
    return str(_epoch("2026-01-01") + int(id_) * 3571)


def _tmdb_img(taille, nom):
    return "https://image.tmdb.org/t/p/%s/%s.png" % (taille, nom)


def _affiche(o):
    return _tmdb_img("w600_and_h900_bestv2", str(o["tmdb"])) if o.get("tmdb") else None


def _categories(genre):
    return [{"category_id": cat["id"], "category_name": cat["nom"], "parent_id": 0} for cat in _data()[genre]]


def _vivants(base):
    n = 0
    for cat in _data()["live"]:
        for ch in cat["chaines"]:
            n += 1
            yield cat, {
                "num": n, "name": ch["nom"], "stream_type": "live", "stream_id": ch["id"],
                "stream_icon": "%s/images/logos/%d.png" % (base, ch["id"]),
                "epg_channel_id": ch["tvg"] or None, "added": _ajoute(ch["id"]),
                "is_adult": "1" if cat.get("adulte") else "0", "category_id": cat["id"],
                "custom_sid": "", "tv_archive": 0, "direct_source": "", "tv_archive_duration": 0}


def _films(base):
    n = 0
    for cat in _data()["vod"]:
        for f in cat["films"]:
            n += 1
            yield cat, {
                "num": n, "name": f["nom"], "title": f["nom"], "year": str(f["annee"]),
                "stream_type": "movie", "stream_id": f["id"],
                "stream_icon": _affiche(f) or "%s/images/affiches/%d.png" % (base, f["id"]),
                "rating": str(f["note"]), "rating_5based": round(f["note"] / 2, 1),
                "tmdb": str(f["tmdb"]) if f["tmdb"] else "", "added": _ajoute(f["id"]),
                "is_adult": "1" if cat.get("adulte") else "0", "category_id": cat["id"],
                "container_extension": f["ext"], "custom_sid": "", "direct_source": ""}


def _infos_serie(s, base):
    return {
        "name": s["nom"], "title": s["nom"], "year": str(s["annee"]), "series_id": s["id"],
        "cover": _affiche(s) or "%s/images/affiches/%d.png" % (base, s["id"]),
        "plot": s["intrigue"], "cast": s["cast"], "director": s["realisateur"], "genre": s["genre"],
        "releaseDate": "%d-01-01" % s["annee"], "last_modified": _ajoute(s["id"]),
        "rating": str(s["note"]), "rating_5based": round(s["note"] / 2, 1),
        "backdrop_path": [_tmdb_img("w1280", "%d-fond" % s["tmdb"])] if s.get("tmdb") else [],
        "youtube_trailer": "", "episode_run_time": str(s["duree_ep"]),
        "tmdb": str(s["tmdb"]) if s["tmdb"] else ""}


def _series(base):
    n = 0
    for cat in _data()["series"]:
        for s in cat["series"]:
            n += 1
            o = {"num": n}
            o.update(_infos_serie(s, base))
            o["category_id"] = cat["id"]
            yield cat, o


def _id_episode(s, saison, ep):
    return int("%d%02d%02d" % (s["id"], saison, ep))


def _episodes(s):
    for sa in s["saisons"]:
        for i, titre in enumerate(sa["episodes"], 1):
            yield sa["n"], i, titre, _id_episode(s, sa["n"], i)


def _serie(id_):
    return next(((cat, s) for cat in _data()["series"] for s in cat["series"] if str(s["id"]) == str(id_)),
                (None, None))


def _infos_series(req, base):
    cat, s = _serie(req.params.get("series_id", ""))
    if s is None:
        return rep_json({"seasons": [], "info": [], "episodes": []})
    couv = _affiche(s) or "%s/images/affiches/%d.png" % (base, s["id"])
    episodes = {}
    for saison, i, titre, eid in _episodes(s):
        episodes.setdefault(str(saison), []).append({
            "id": str(eid), "episode_num": i, "title": "%s - S%02dE%02d - %s" % (s["nom"], saison, i, titre),
            "container_extension": s["ext"], "season": saison, "added": str(int(_ajoute(s["id"])) + saison * 1000 + i),
            "custom_sid": "", "direct_source": "",
            "info": {"movie_image": couv, "plot": "%s — %s" % (titre, s["intrigue"]),
                     "duration_secs": s["duree_ep"] * 60,
                     "duration": time.strftime("%H:%M:%S", time.gmtime(s["duree_ep"] * 60)),
                     "rating": s["note"], "name": titre}})
    saisons = [{"season_number": sa["n"], "name": "Saison %d" % sa["n"], "episode_count": len(sa["episodes"]),
                "cover": couv, "air_date": "%d-09-01" % (s["annee"] + sa["n"] - 1)} for sa in s["saisons"]]
    info = _infos_serie(s, base)
    info["category_id"] = cat["id"]
    return rep_json({"seasons": saisons, "info": info, "episodes": episodes})


def _b64(s):
    return base64.b64encode(s.encode("utf-8")).decode("ascii")


def _epg_court(req):
    sid = req.params.get("stream_id", "")
    try:
        limite = max(1, int(req.params.get("limit") or 4))
    except ValueError:
        limite = 4
    ch = next((c for c in _data_chaines() if str(c["id"]) == sid), None)
    guide = None
    if ch and ch["tvg"]:
        guide = next((g for g in guides.chaines() if g["id"].lower() == ch["tvg"].lower()), None)
    if guide is None:
        return rep_json({"epg_listings": []})
    maintenant = time.time()
    progs = guides.programmes(guide, maintenant, maintenant + 86400)[:limite]
    fmt = lambda t: time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t))
    return rep_json({"epg_listings": [{
        "id": str(p["debut"] // 60), "epg_id": ch["tvg"], "title": _b64(p["titre"]), "lang": "fr",
        "start": fmt(p["debut"]), "end": fmt(p["fin"]), "description": _b64(p["desc"]),
        "channel_id": ch["tvg"], "start_timestamp": str(p["debut"]), "stop_timestamp": str(p["fin"]),
        "stream_id": sid} for p in progs]})


def _data_chaines():
    return [ch for cat in _data()["live"] for ch in cat["chaines"]]


def _filtre(liste, req):
    cat = req.params.get("category_id")
    return [o for _, o in liste if not cat or o["category_id"] == cat]


def player_api(req):
    c = _compte(req.params)
    if c is None:
        return rep_json({"user_info": {"auth": 0}})
    base = req.base()
    action = req.params.get("action", "")
    if _actif(c):
        if action == "get_live_categories":
            return rep_json(_categories("live"))
        if action == "get_vod_categories":
            return rep_json(_categories("vod"))
        if action == "get_series_categories":
            return rep_json(_categories("series"))
        if action == "get_live_streams":
            return rep_json(_filtre(_vivants(base), req))
        if action == "get_vod_streams":
            return rep_json(_filtre(_films(base), req))
        if action == "get_series":
            return rep_json(_filtre(_series(base), req))
        if action == "get_series_info":
            return _infos_series(req, base)
        if action == "get_short_epg":
            return _epg_court(req)
    elif action.startswith("get_"):
        return rep_json([])
    # Sans action reconnue : la fiche du compte, comme un panneau.
    maintenant = time.time()
    with _verrou:
        actifs = _actifs.get(c["utilisateur"], 0)
    hote, _, port = (req.entete("Host") or HOTE).partition(":")
    return rep_json({
        "user_info": {
            "username": c["utilisateur"], "password": c["mot_de_passe"], "message": "Bienvenue",
            "auth": 1, "status": "Active" if _actif(c) else "Expired", "exp_date": str(_expire(c)),
            "is_trial": "1" if c["essai"] else "0", "active_cons": str(actifs),
            "created_at": str(_epoch(c["cree"])), "max_connections": str(c["max_connexions"]),
            "allowed_output_formats": ["m3u8", "ts"]},
        "server_info": {
            "url": hote, "port": port or "80", "https_port": "443",
            "server_protocol": "https" if req.https else "http", "rtmp_port": "",
            "timezone": "UTC", "timestamp_now": int(maintenant),
            "time_now": time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(maintenant)), "process": True}})


def get_php(req):
    c = _compte(req.params)
    if c is None or not _actif(c):
        return Reponse(401, b"", None)
    base, u, p = req.base(), c["utilisateur"], c["mot_de_passe"]
    plus = req.params.get("type", "m3u_plus") != "m3u"
    lignes = ["#EXTM3U"]

    def piste(nom, tvg, logo, groupe, url):
        if plus:
            lignes.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="%s" group-title="%s",%s'
                          % (tvg or "", nom.replace('"', "'"), logo or "", groupe, nom))
        else:
            lignes.append("#EXTINF:-1,%s" % nom)
        lignes.append(url)

    for cat, o in _vivants(base):
        piste(o["name"], o["epg_channel_id"], o["stream_icon"], cat["nom"],
              "%s/live/%s/%s/%d.ts" % (base, u, p, o["stream_id"]))
    for cat, o in _films(base):
        piste(o["name"], "", o["stream_icon"], cat["nom"],
              "%s/movie/%s/%s/%d.%s" % (base, u, p, o["stream_id"], o["container_extension"]))
    for cat in _data()["series"]:
        for s in cat["series"]:
            couv = _affiche(s) or "%s/images/affiches/%d.png" % (base, s["id"])
            for saison, i, _, eid in _episodes(s):
                piste("%s S%02d E%02d" % (s["nom"], saison, i), "", couv, cat["nom"],
                      "%s/series/%s/%s/%d.%s" % (base, u, p, eid, s["ext"]))
    return Reponse(200, "\n".join(lignes) + "\n", "audio/x-mpegurl; charset=utf-8",
                   [("Content-Disposition", 'attachment; filename="playlist.m3u"')])


def _crc_mpeg(octets):
    crc = 0xFFFFFFFF
    for b in octets:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc.to_bytes(4, "big")


def _paquet(pid, debut, cc, charge):
    tete = bytes([0x47, (0x40 if debut else 0) | (pid >> 8), pid & 0xFF, 0x10 | (cc & 0xF)])
    return tete + charge + b"\xff" * (184 - len(charge))


def _descripteur_langue(tag, langue, reste=b""):
    corps = langue.encode("ascii")[:3] + reste
    return bytes([tag, len(corps)]) + corps


@functools.lru_cache(maxsize=16)
def flux_ts(graine, audio=("fre",), soustitres=(), secondes=4, debit=2_000_000):
    """Quelques secondes de MPEG-TS : PAT/PMT répétées, un flux vidéo H.264 (PID 0x100), une piste
    audio AAC par langue (0x101…, descripteur ISO 639) et une piste de sous-titres DVB par langue
    (0x120…). Les données sont pseudo-aléatoires, tirées de la graine, donc identiques d'une requête
    à l'autre (reprise par Range)."""
    section = bytes([0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00])
    pat = b"\x00" + section + _crc_mpeg(section)
    flux_es = b"\x1b\xe1\x00\xf0\x00"
    pids_audio = [0x101 + k for k in range(len(audio))]
    pids_st = [0x120 + k for k in range(len(soustitres))]
    for pid, langue in zip(pids_audio, audio):
        d = _descripteur_langue(0x0A, langue, b"\x00")
        flux_es += bytes([0x0F, 0xE0 | (pid >> 8), pid & 0xFF, 0xF0, len(d)]) + d
    for pid, langue in zip(pids_st, soustitres):
        d = _descripteur_langue(0x59, langue, b"\x10\x00\x01\x00\x01")
        flux_es += bytes([0x06, 0xE0 | (pid >> 8), pid & 0xFF, 0xF0, len(d)]) + d
    corps = bytes([0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0]) + flux_es
    section = bytes([0x02, 0xB0 | ((len(corps) + 4) >> 8), (len(corps) + 4) & 0xFF]) + corps
    pmt = b"\x00" + section + _crc_mpeg(section)
    alea = random.Random(graine)
    n = secondes * debit // 8 // 188
    sortie = bytearray()
    cc = {}

    def ajouter(pid, debut, charge):
        sortie.extend(_paquet(pid, debut, cc.get(pid, 0), charge))
        cc[pid] = cc.get(pid, 0) + 1

    i = groupe = 0
    while i < n:
        # Un groupe de 40 paquets : tables, début d'image, un paquet par piste audio, des
        # sous-titres une fois sur dix, puis la suite de l'image.
        ajouter(0, True, pat)
        ajouter(0x1000, True, pmt)
        ajouter(0x100, True, b"\x00\x00\x01\xe0\x00\x00\x80\x00\x00" + alea.randbytes(175))
        for pid in pids_audio:
            ajouter(pid, True, b"\x00\x00\x01\xc0\x00\x00\x80\x00\x00" + alea.randbytes(175))
        if groupe % 10 == 0:
            for pid in pids_st:
                ajouter(pid, True, b"\x00\x00\x01\xbd\x00\x00\x80\x00\x00" + alea.randbytes(175))
        for _ in range(40 - 3 - len(pids_audio)):
            ajouter(0x100, False, alea.randbytes(184))
        i += 40
        groupe += 1
    return bytes(sortie)


def _pistes(genre, i):
    """Langues audio et de sous-titres d'un flux : celles de l'élément, sinon de sa catégorie."""
    if genre == "live":
        trouve = ((cat, o) for cat in _data()["live"] for o in cat["chaines"] if o["id"] == i)
    elif genre == "movie":
        trouve = ((cat, o) for cat in _data()["vod"] for o in cat["films"] if o["id"] == i)
    else:
        trouve = ((cat, s) for cat in _data()["series"] for s in cat["series"]
                  if any(eid == i for *_, eid in _episodes(s)))
    cat, o = next(trouve, (None, None))
    if o is None:
        return None
    return (tuple(o.get("audio", cat.get("audio", ["fre"]))),
            tuple(o.get("soustitres", cat.get("soustitres", []))), o.get("duree", o.get("duree_ep", 0)))


TYPES = {"ts": "video/mp2t", "mp4": "video/mp4", "mkv": "video/x-matroska", "avi": "video/x-msvideo"}


def flux(req, genre, u, p, id_, ext):
    c = _compte({"username": unquote(u), "password": unquote(p)})
    if c is None or not _actif(c):
        return Reponse(401, b"", None)
    i = int(id_)
    pistes = _pistes(genre, i)
    if pistes is None:
        return introuvable(req)
    rep = octets_servis(req, flux_ts("%s/%d" % (genre, i), *pistes[:2]), TYPES.get(ext.lower(), "application/octet-stream"))
    # Le film ou l'épisode déclare sa durée (en secondes), que le lecteur donne pour longueur ; le direct n'en a pas.
    if pistes[2]:
        rep.entetes.append(("X-Content-Duration", str(pistes[2] * 60)))
    # Un flux compte dans active_cons tant que serve.py l'envoie.
    with _verrou:
        _actifs[c["utilisateur"]] = _actifs.get(c["utilisateur"], 0) + 1

    def fin():
        with _verrou:
            _actifs[c["utilisateur"]] -= 1
    rep.fin = fin
    return rep


def logo(req, dossier, id_):
    taille = (128, 128) if dossier == "logos" else (300, 450)
    return Reponse(200, png(taille[0], taille[1], dossier + id_), "image/png")


def image_tmdb(req, taille, nom):
    m = re.fullmatch(r"w(\d+)(?:_and_h(\d+)_\w+)?", taille)
    l = int(m.group(1)) if m else 500
    fond = nom.endswith("-fond")
    h = int(m.group(2)) if m and m.group(2) else (l * 9 // 16 if fond else l * 3 // 2)
    return Reponse(200, png(l, h, nom), "image/png")


ROUTES = [
    ("GET", HOTE, r"/player_api\.php", player_api),
    ("GET", HOTE, r"/get\.php", get_php),
    ("GET", HOTE, r"/(live|movie|series)/([^/]+)/([^/]+)/(\d+)\.(\w+)", flux),
    ("GET", HOTE, r"/images/(logos|affiches)/(\d+)\.png", logo),
    ("GET", "image.tmdb.org", r"/t/p/(\w+)/([\w-]+)\.png", image_tmdb),
]
