"""Stand-in du numéro d'assistance (NumeroAssistance.assurer).

Remplace https://montv.example/montv/api.php?action=numero (et pl-essai/numero.php, même appel pour
le paquet .essaipl) : POST {"installation": id} → {"numero": "NNNNNN"}. Le numéro est attribué à la
première demande d'une installation, unique, sans zéro en tête, puis redonné à chaque demande de la
même installation ; les attributions sont gardées dans etat/numeros.json (non versionné).
"""
import json
import os
import random
import threading

from commun import ETAT, donnees, ecrire_sur, rep_json

_verrou = threading.Lock()
_fichier = os.path.join(ETAT, "numeros.json")
_hasard = random.SystemRandom()


def _lire():
    try:
        with open(_fichier, encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def _ecrire(table):
    ecrire_sur(_fichier, json.dumps(table, indent=1).encode("utf-8"))


def numero(req):
    corps = req.json()
    inst = corps.get("installation") if isinstance(corps, dict) else None
    if not isinstance(inst, str) or not inst.strip():
        return rep_json({"erreur": "installation manquante"}, 400)
    chiffres = donnees("serveurs")["numero"]["chiffres"]
    with _verrou:
        table = _lire()
        if inst not in table:
            pris = set(table.values())
            while True:
                n = str(_hasard.randrange(10 ** (chiffres - 1), 10 ** chiffres))
                if n not in pris:
                    break
            table[inst] = n
            _ecrire(table)
        return rep_json({"numero": table[inst]})


def api(req):
    if req.params.get("action") != "numero":
        return None   # autre action : un autre module
    return numero(req)


ROUTES = [
    ("POST", "montv.example", r"/montv/api\.php", api),
    ("POST", "montv.example", r"/montv/pl-essai/numero\.php", numero),
]
