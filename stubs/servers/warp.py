"""Stand-in de l'API d'inscription de Cloudflare WARP et de sa page de trace.

Remplace :
- POST https://api.cloudflareclient.com/v0a977/reg (Warp.register) : inscrit la clé publique
  WireGuard reçue (base64 de 32 octets, sinon 400) et rend la configuration du tunnel : clé du pair
  (tirée une fois par processus), point d'accès engage.cloudflareclient.com:2408 et adresses propres
  à cette inscription ;
- GET https://www.cloudflare.com/cdn-cgi/trace (Warp.check) : lignes clé=valeur sur le client. Aucun
  tunnel ne passe par ce stand-in, donc warp=off.
"""
import base64
import binascii
import os
import threading
import time
import uuid

from commun import rep_json, rep_texte

CLE_PAIR = base64.b64encode(os.urandom(32)).decode()
_verrou = threading.Lock()
_inscrits = {}


def inscrire(req):
    corps = req.json() or {}
    try:
        cle = base64.b64decode(corps.get("key") or "", validate=True)
    except (binascii.Error, ValueError):
        cle = b""
    if len(cle) != 32:
        return rep_json({"success": False, "errors": [{"code": 1001, "message": "Invalid public key"}]}, 400)
    with _verrou:
        n = _inscrits.setdefault(corps["key"], len(_inscrits) + 2)
    return rep_json({
        "id": str(uuid.uuid5(uuid.NAMESPACE_OID, corps["key"])),
        "type": corps.get("type", ""),
        "token": uuid.uuid4().hex,
        "config": {
            "client_id": base64.b64encode(n.to_bytes(3, "big")).decode(),
            "peers": [{"public_key": CLE_PAIR, "endpoint": {"host": "engage.cloudflareclient.com:2408"}}],
            "interface": {"addresses": {"v4": "172.16.%d.%d" % (n // 254, n % 254 + 1),
                                        "v6": "2606:4700:110:8a36::%x" % n}},
        },
    })


def trace(req):
    langue = (req.entete("Accept-Language") or "").split(",")[0]
    loc = langue.split("-")[1].upper() if "-" in langue else "ZZ"
    lignes = ["fl=stand-in", "h=www.cloudflare.com", "ip=127.0.0.1", "ts=%.3f" % time.time(),
              "visit_scheme=" + ("https" if req.https else "http"), "loc=" + loc, "warp=off"]
    return rep_texte("\n".join(lignes) + "\n")


ROUTES = [
    ("POST", "api.cloudflareclient.com", r"/v0a977/reg", inscrire),
    ("GET", "www.cloudflare.com", r"/cdn-cgi/trace", trace),
]
