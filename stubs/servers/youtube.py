"""Stand-in de YouTube pour Yt et YtAccount, sur le petit jeu de data/youtube.json.

Remplace :
  - https://www.youtube.com/feeds/videos.xml?playlist_id=… (flux Atom des tendances, playlist
    « tendances ») et ?channel_id=… (les dernières vidéos d'une chaîne) ;
  - https://<instance Piped>/trending?region=FR (JSON des tendances, repli de Yt) ; les instances de
    « piped_hors_service » répondent 502, les suivantes prennent le relais ;
  - https://www.googleapis.com/youtube/v3/channels?mine=true, subscriptions?mine=true (pages de
    maxResults, pageToken), videos?id=… et videos?chart=mostPopular : jeton d'accès de google.py
    exigé (401 sinon), portée YouTube exigée (403 insufficientPermissions sinon) ;
  - https://i.ytimg.com/vi/<id>/<nom>.jpg (vignettes 480×360 des vidéos du jeu).

Les dates sont relatives : chaque vidéo porte son âge en heures (age_h), la date publiée est
calculée à chaque requête. Les abonnements sont ceux du compte (adresse) ou, à défaut, ceux de « * ».
"""
import hashlib
import html
import time

import google
from commun import Reponse, donnees, introuvable, png, rep_json

PORTEES_YT = ("https://www.googleapis.com/auth/youtube.readonly", "https://www.googleapis.com/auth/youtube")
PIPED = ["api.piped.private.coffee", "pipedapi.kavin.rocks", "pipedapi.adminforge.de", "pipedapi.leptons.xyz"]


def _jeu():
    return donnees("youtube")


def _videos():
    return {v["id"]: v for v in _jeu()["videos"]}


def _date(v):
    return time.strftime("%Y-%m-%dT%H:%M:%S+00:00", time.gmtime(time.time() - v["age_h"] * 3600))


def _duree(s):
    if s <= 0:
        return "P0D"
    h, m, sec = s // 3600, s % 3600 // 60, s % 60
    return "PT" + (f"{h}H" if h else "") + (f"{m}M" if m else "") + (f"{sec}S" if sec or not (h or m) else "")


def _vignette(i):
    return "https://i.ytimg.com/vi/%s/hqdefault.jpg" % i


# ---------- flux Atom ----------

def _entree(v, chaines):
    # Apostrophe en &#39;, comme les flux de YouTube (html.escape écrit &#x27;).
    e = lambda s: html.escape(s).replace("&#x27;", "&#39;")
    nom = chaines.get(v["chaine"], "")
    return f"""
 <entry>
  <id>yt:video:{v["id"]}</id>
  <yt:videoId>{v["id"]}</yt:videoId>
  <yt:channelId>{v["chaine"]}</yt:channelId>
  <title>{e(v["titre"])}</title>
  <link rel="alternate" href="https://www.youtube.com/watch?v={v["id"]}"/>
  <author>
   <name>{e(nom)}</name>
   <uri>https://www.youtube.com/channel/{v["chaine"]}</uri>
  </author>
  <published>{_date(v)}</published>
  <updated>{_date(v)}</updated>
  <media:group>
   <media:title>{e(v["titre"])}</media:title>
   <media:content url="https://www.youtube.com/v/{v["id"]}?version=3" type="application/x-shockwave-flash" width="640" height="390"/>
   <media:thumbnail url="{_vignette(v["id"])}" width="480" height="360"/>
   <media:description>{e(v.get("description", ""))}</media:description>
   <media:community><media:statistics views="{v.get("vues", 0)}"/></media:community>
  </media:group>
 </entry>"""


def flux(req):
    d = _jeu()
    vids = _videos()
    if "playlist_id" in req.params:
        titre, liste = "Tendances", [vids[i] for i in d["tendances"] if i in vids]
    elif req.params.get("channel_id") in d["chaines"]:
        c = req.params["channel_id"]
        titre = d["chaines"][c]
        liste = sorted((v for v in d["videos"] if v["chaine"] == c), key=lambda v: v["age_h"])[:15]
    else:
        return introuvable(req)
    corps = ('<?xml version="1.0" encoding="UTF-8"?>\n<feed xmlns:yt="http://www.youtube.com/xml/schemas/2015" '
             'xmlns:media="http://search.yahoo.com/mrss/" xmlns="http://www.w3.org/2005/Atom">\n'
             f' <title>{html.escape(titre)}</title>'
             + "".join(_entree(v, d["chaines"]) for v in liste) + "\n</feed>\n")
    return Reponse(200, corps, "text/xml; charset=UTF-8")


# ---------- Piped ----------

def piped(req):
    d = _jeu()
    if req.hote in d.get("piped_hors_service", []):
        return Reponse(502, "instance hors service\n")
    vids = _videos()
    out = []
    for i in d["tendances"]:
        v = vids.get(i)
        if v is None:
            continue
        out.append({"url": "/watch?v=" + v["id"], "type": "stream", "title": v["titre"],
                    "thumbnail": _vignette(v["id"]), "uploaderName": d["chaines"].get(v["chaine"], ""),
                    "uploaderUrl": "/channel/" + v["chaine"], "duration": v["duree_s"] if v["direct"] == "none" else -1,
                    "views": v.get("vues", 0), "uploaded": int((time.time() - v["age_h"] * 3600) * 1000),
                    "isShort": v["duree_s"] <= 60 and v["direct"] == "none"})
    return rep_json(out)


# ---------- API de données v3 ----------

def _erreur(code, raison, message):
    return rep_json({"error": {"code": code, "message": message,
                               "errors": [{"domain": "youtube", "reason": raison, "message": message}]}}, code)


def _autorise(fonction):
    def f(req):
        a = req.entete("Authorization") or ""
        jeton = a[7:].strip() if a.startswith("Bearer ") else ""
        compte = google.compte_du_jeton(jeton) if jeton else None
        if compte is None:
            return _erreur(401, "authError", "Invalid Credentials")
        if not any(p in PORTEES_YT for p in google.portee_du_jeton(jeton) or []):
            return _erreur(403, "insufficientPermissions", "Request had insufficient authentication scopes.")
        return fonction(req, compte)
    return f


def _page(req, items, genre):
    try:
        n = max(0, min(int(req.params.get("maxResults", "5")), 50))
        debut = int(req.params.get("pageToken", "0") or "0")
    except ValueError:
        return _erreur(400, "invalidParameter", "maxResults ou pageToken invalide")
    corps = {"kind": "youtube#%sListResponse" % genre, "pageInfo": {"totalResults": len(items), "resultsPerPage": n},
             "items": items[debut:debut + n]}
    if debut + n < len(items):
        corps["nextPageToken"] = str(debut + n)
    return rep_json(corps)


def _id_chaine(compte):
    return "UC" + hashlib.sha256(compte["sub"].encode()).hexdigest()[:22]


def chaines(req, compte):
    if req.params.get("mine") != "true":
        return _erreur(400, "missingRequiredParameter", "mine=true attendu")
    return rep_json({"kind": "youtube#channelListResponse", "items": [{"kind": "youtube#channel", "id": _id_chaine(compte)}]})


def abonnements(req, compte):
    if req.params.get("mine") != "true":
        return _erreur(400, "missingRequiredParameter", "mine=true attendu")
    d = _jeu()
    ab = d["abonnements"]
    liste = ab.get(compte.get("email", ""), ab.get("*", []))
    items = [{"kind": "youtube#subscription", "id": "sub-%s-%s" % (_id_chaine(compte), c),
              "snippet": {"title": d["chaines"][c], "channelId": _id_chaine(compte),
                          "resourceId": {"kind": "youtube#channel", "channelId": c},
                          "thumbnails": {"default": {"url": "https://i.ytimg.com/vi/%s/default.jpg" % c}}}}
             for c in liste if c in d["chaines"]]
    return _page(req, items, "subscription")


def _video(v, d):
    o = {"kind": "youtube#video", "id": v["id"],
         "snippet": {"publishedAt": _date(v), "channelId": v["chaine"], "title": v["titre"],
                     "description": v.get("description", ""), "channelTitle": d["chaines"].get(v["chaine"], ""),
                     "liveBroadcastContent": v["direct"],
                     "thumbnails": {"high": {"url": _vignette(v["id"]), "width": 480, "height": 360}}},
         "contentDetails": {"duration": _duree(v["duree_s"] if v["direct"] == "none" else 0)},
         "statistics": {"viewCount": str(v.get("vues", 0))}}
    return o


def videos(req, compte):
    d = _jeu()
    vids = _videos()
    if req.params.get("chart") == "mostPopular":
        return _page(req, [_video(vids[i], d) for i in d["populaires"] if i in vids], "video")
    ids = [i for i in req.params.get("id", "").split(",") if i]
    if not ids:
        return _erreur(400, "missingRequiredParameter", "id ou chart attendu")
    return rep_json({"kind": "youtube#videoListResponse", "items": [_video(vids[i], d) for i in ids if i in vids]})


# ---------- vignettes ----------

def vignette(req, i, nom):
    if i not in _videos() and i not in _jeu()["chaines"]:
        return introuvable(req)
    l, h = (120, 90) if nom == "default" else (320, 180) if nom == "mqdefault" else (480, 360)
    return Reponse(200, png(l, h, i), "image/png")


ROUTES = [
    ("GET", "www.youtube.com", r"/feeds/videos\.xml", flux),
    ("GET", "www.googleapis.com", r"/youtube/v3/channels", _autorise(chaines)),
    ("GET", "www.googleapis.com", r"/youtube/v3/subscriptions", _autorise(abonnements)),
    ("GET", "www.googleapis.com", r"/youtube/v3/videos", _autorise(videos)),
    ("GET", "i.ytimg.com", r"/vi/([A-Za-z0-9_-]+)/([a-z]+)\.jpg", vignette),
] + [("GET", h, r"/trending", piped) for h in PIPED]
