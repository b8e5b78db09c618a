"""Stand-in des guides de programmes XMLTV et des corrections de noms.

Remplace :
- https://xmltvfr.fr/xmltv/xmltv_tnt.xml.gz et xmltv_fr.xml.gz (guides français lus par Epg.refresh) ;
- https://epgshare01.online/epgshare01/epg_ripper_<PAYS><n>.xml.gz (guide d'un pays, EpgNoms.adresseEpgShare) ;
- https://montv.example/montv/epg/corrections-noms.json (corrections de noms, format 1, lues par
  EpgNoms.lireCorrections).
Les chaînes viennent de data/guides.json (les ids tvg des chaînes du fournisseur iptv.py) ; les
programmes sont placés autour de l'heure de la requête, tirés des grilles par genre du même fichier.
programmes() sert aussi au get_short_epg de iptv.py.
"""
import time
import unicodedata
import zlib
from xml.sax.saxutils import escape, quoteattr

from commun import Reponse, donnees, gz, introuvable, rep_json

JOUR = 86400


def chaines():
    return donnees("guides")["chaines"]


def chaine(id_):
    return next((c for c in chaines() if c["id"] == id_), None)


def programmes(ch, debut, fin):
    """Programmes de la chaîne qui finissent après debut et commencent avant fin (secondes).

    La grille part de minuit UTC de la veille et déroule le genre de la chaîne en boucle, décalée
    selon l'id : deux requêtes à des heures proches donnent les mêmes programmes."""
    grille = donnees("guides")["genres"][ch["genre"]]
    i = zlib.crc32(ch["id"].encode("utf-8")) % len(grille)
    t = (int(debut) // JOUR - 1) * JOUR
    sortie = []
    while t < fin:
        titre, minutes, cat, desc, sous, annee, csa = grille[i % len(grille)]
        stop = t + minutes * 60
        if stop > debut:
            sortie.append({"titre": titre, "debut": t, "fin": stop, "cat": cat, "desc": desc,
                           "sous": sous, "annee": annee, "csa": csa, "n": i})
        t = stop
        i += 1
    return sortie


def _heure(t):
    return time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))


def xmltv(liste):
    maintenant = time.time()
    morceaux = ['<?xml version="1.0" encoding="UTF-8"?>\n<!DOCTYPE tv SYSTEM "xmltv.dtd">\n'
                '<tv generator-info-name="stand-in guides">\n']
    for c in liste:
        morceaux.append("  <channel id=%s>\n" % quoteattr(c["id"]))
        for n in c["noms"]:
            morceaux.append("    <display-name>%s</display-name>\n" % escape(n))
        morceaux.append("  </channel>\n")
    # Du passé proche jusqu'au-delà de l'horizon de 12 h que garde l'application.
    for c in liste:
        for p in programmes(c, maintenant - 3 * 3600, maintenant + 15 * 3600):
            morceaux.append('  <programme start="%s" stop="%s" channel=%s>\n'
                            % (_heure(p["debut"]), _heure(p["fin"]), quoteattr(c["id"])))
            morceaux.append('    <title lang="fr">%s</title>\n' % escape(p["titre"]))
            if p["sous"]:
                morceaux.append('    <sub-title lang="fr">%s</sub-title>\n' % escape(p["sous"]))
            morceaux.append('    <desc lang="fr">%s</desc>\n' % escape(p["desc"]))
            morceaux.append('    <category lang="fr">%s</category>\n' % escape(p["cat"]))
            if p["annee"]:
                morceaux.append("    <date>%d</date>\n" % p["annee"])
            if p["csa"]:
                morceaux.append('    <rating system="CSA">\n      <value>%s</value>\n    </rating>\n'
                                % escape(p["csa"]))
            morceaux.append("  </programme>\n")
    morceaux.append("</tv>\n")
    return "".join(morceaux).encode("utf-8")


def _gz(req, liste):
    if not liste:
        return introuvable(req)
    corps = xmltv(liste)
    return Reponse(200, gz(corps), "application/gzip")


def xmltvfr(req, fichier):
    cle = "tnt" if fichier == "tnt" else "fr"
    return _gz(req, [c for c in chaines() if cle in c["fichiers"]])


def epgshare(req, fichier):
    # Le pays d'un fichier est son nom sans les chiffres de fin (comme EpgNoms.paysFichier).
    pays = fichier.rstrip("0123456789").upper()
    pays = donnees("guides")["alias_pays"].get(pays, pays)
    return _gz(req, [c for c in chaines() if "epgshare" in c["fichiers"] and c["pays"] == pays])


def _normal(nom):
    s = unicodedata.normalize("NFD", nom.lower())
    return "".join(ch for ch in s if ("a" <= ch <= "z") or ("0" <= ch <= "9"))


def corrections(req):
    """Format 1 : {"format": 1, "corrections": {PAYS: {nom normalisé: id du guide}}}."""
    par_pays = {}
    for c in chaines():
        for nom in c.get("corrections", []):
            par_pays.setdefault(c["pays"], {})[_normal(nom)] = c["id"]
    return rep_json({"format": 1, "corrections": par_pays})


ROUTES = [
    ("GET", "xmltvfr.fr", r"/xmltv/xmltv_(tnt|fr)\.xml\.gz", xmltvfr),
    ("GET", "epgshare01.online", r"/epgshare01/epg_ripper_([A-Za-z_]+[0-9]*)\.xml\.gz", epgshare),
    ("GET", "montv.example", r"/montv/epg/corrections-noms\.json", corrections),
]
