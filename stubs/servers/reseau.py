"""Stand-in des contrôles de joignabilité et d'heure.

Remplace :
- https://connectivitycheck.gstatic.com/generate_204 (secours de DiagConnexion) : 204 sans corps ;
- https://diag.example/montv/api.php?action=version (source de DiagConnexion) : version de l'API,
  data/serveurs.json, et l'heure du serveur ;
- https://horloge.example/ (PremierAiguillage.verifierHeure, HEAD) : seul l'en-tête Date compte,
  mis par le serveur à l'heure de la réponse ;
- https://montv.example/montv/ (DiagDistant, HEAD) : la racine du service répond 200.
"""
import time

from commun import Reponse, donnees, rep_json, rep_texte


def generate_204(req):
    return Reponse(204, b"", None)


def diag_api(req):
    action = req.params.get("action")
    if action != "version":
        return None

    d = donnees("serveurs")["diag"]
    return rep_json({"application": d["application"], "version_api": d["version_api"],
                     "version_app_min": d["version_app_min"], "heure": int(time.time())})


def horloge(req):
    # L'en-tête Date est posé par serve.py (http.server) à l'envoi de la réponse.
    return rep_texte(time.strftime("%Y-%m-%dT%H:%M:%SZ\n", time.gmtime()))


def racine_montv(req):
    return rep_texte("montv.example : service en ligne\n")


ROUTES = [
    ("GET", "connectivitycheck.gstatic.com", r"/generate_204", generate_204),
    ("GET", "diag.example", r"/montv/api\.php", diag_api),
    ("GET", "horloge.example", r"/", horloge),
    ("GET", "montv.example", r"/montv/", racine_montv),
]
