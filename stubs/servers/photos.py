"""Stand-in des recherches de photos d'acteurs (ActorPhoto.lookup).

Remplace, sur le petit jeu de personnes de data/personnes.json :
- https://{fr,en}.wikipedia.org/api/rest_v1/page/summary/<titre> : résumé de page (type, description,
  extrait, vignette), 404 pour une page absente ;
- https://www.wikidata.org/w/api.php?action=wbsearchentities (recherche par libellé) et
  action=wbgetclaims&property=P18 (image de l'élément) ;
- https://commons.wikimedia.org/wiki/Special:FilePath/<fichier>?width=N : redirige vers la vignette ;
- https://upload.wikimedia.org/wikipedia/commons/thumb/... : les vignettes elles-mêmes (PNG faits ici).
"""
import hashlib
import unicodedata
from urllib.parse import quote, unquote

from commun import Reponse, donnees, introuvable, png, redirection, rep_json


def _fichiers():
    d = donnees("personnes")
    noms = {p["image"] for pages in d["wikipedia"].values() for p in pages.values() if p.get("image")}
    return noms | {e["P18"] for e in d["wikidata"] if e.get("P18")}


def _chemin(fichier):
    nom = fichier.replace(" ", "_")
    h = hashlib.md5(nom.encode("utf-8")).hexdigest()
    return "%s/%s/%s" % (h[0], h[:2], quote(nom))


def vignette(fichier, largeur):
    c = _chemin(fichier)
    return "https://upload.wikimedia.org/wikipedia/commons/thumb/%s/%dpx-%s" % (c, largeur, c.rsplit("/", 1)[1])


def resume(req, titre_code):
    langue = req.hote.split(".")[0]
    titre = unquote(titre_code).replace("_", " ").strip()
    page = donnees("personnes")["wikipedia"].get(langue, {}).get(titre)
    if page is None:
        return rep_json({"type": "https://mediawiki.org/wiki/HyperSwitch/errors/not_found",
                         "title": "Not found.", "detail": "Page or revision not found.",
                         "uri": req.chemin}, 404)
    o = {"type": page.get("type", "standard"), "title": titre, "displaytitle": titre,
         "lang": langue, "description": page["description"], "extract": page["extrait"]}
    if page.get("image"):
        o["thumbnail"] = {"source": vignette(page["image"], 320), "width": 320, "height": 427}
    return rep_json(o)


def _plat(s):
    s = unicodedata.normalize("NFD", s.lower())
    return "".join(c for c in s if not unicodedata.combining(c)).strip()


def wikidata(req):
    p = req.params
    action = p.get("action")
    elements = donnees("personnes")["wikidata"]
    if action == "wbsearchentities":
        q = _plat(p.get("search", ""))
        langue = p.get("uselang") or p.get("language") or "en"
        limite = max(1, min(50, int(p.get("limit", "7") or 7)))
        trouves = [e for e in elements if q and _plat(e["label"]).startswith(q)][:limite]
        return rep_json({"searchinfo": {"search": p.get("search", "")}, "success": 1, "search": [
            {"id": e["id"], "title": e["id"], "concepturi": "http://www.wikidata.org/entity/" + e["id"],
             "url": "//www.wikidata.org/wiki/" + e["id"], "label": e["label"],
             "description": e["description"].get(langue, e["description"].get("en", "")),
             "match": {"type": "label", "language": langue, "text": e["label"]}} for e in trouves]})
    if action == "wbgetclaims":
        e = next((x for x in elements if x["id"] == p.get("entity")), None)
        if e is None:
            return rep_json({"error": {"code": "no-such-entity", "info": "Could not find an entity with the ID \"%s\"." % p.get("entity")}})
        prop = p.get("property", "")
        claims = {}
        if e.get(prop):
            claims[prop] = [{"mainsnak": {"snaktype": "value", "property": prop, "datatype": "commonsMedia",
                                          "datavalue": {"value": e[prop], "type": "string"}},
                             "type": "statement", "id": e["id"] + "$1", "rank": "normal"}]
        return rep_json({"claims": claims})
    return rep_json({"error": {"code": "badvalue", "info": "Unrecognized value for parameter \"action\"."}})


def chemin_fichier(req, fichier_code):
    fichier = unquote(fichier_code).replace("_", " ")
    if fichier not in _fichiers():
        return introuvable(req)
    largeur = req.params.get("width", "")
    return redirection(vignette(fichier, int(largeur) if largeur.isdigit() else 600))


def vignette_servie(req, a, ab, nom, largeur, nom2):
    fichier = unquote(nom).replace("_", " ")
    if unquote(nom2) != unquote(nom) or fichier not in _fichiers() \
            or _chemin(fichier) != "%s/%s/%s" % (a, ab, quote(unquote(nom))):
        return introuvable(req)
    l = int(largeur)
    return Reponse(200, png(l, l * 4 // 3, fichier), "image/png")


ROUTES = [
    ("GET", "fr.wikipedia.org", r"/api/rest_v1/page/summary/([^/]+)", resume),
    ("GET", "en.wikipedia.org", r"/api/rest_v1/page/summary/([^/]+)", resume),
    ("GET", "www.wikidata.org", r"/w/api\.php", wikidata),
    ("GET", "commons.wikimedia.org", r"/wiki/Special:FilePath/(.+)", chemin_fichier),
    ("GET", "upload.wikimedia.org", r"/wikipedia/commons/thumb/(\w)/(\w\w)/([^/]+)/(\d+)px-([^/]+)", vignette_servie),
]
