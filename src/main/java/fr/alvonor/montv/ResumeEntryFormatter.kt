package fr.alvonor.montv

/** Formate une entrée du résumé de lecture en « clé=valeur ». */
            internal object ResumeEntryFormatter : Function1<Map.Entry<String, Any?>, CharSequence> {
                /**
                 * A null value prints as the text "null"; keys are not escaped.
                 */
                override fun invoke(it: Map.Entry<String, Any?>): CharSequence = "${it.key}=${it.value}"
            }
