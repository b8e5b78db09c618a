package fr.alvonor.montv

import org.videolan.libvlc.interfaces.IMedia

/** Affiche l'avertissement audio du Cast une fois les pistes des versions connues. */
internal class CastAudioWarningLambda(private val activity: PlayerActivity, private val backups: List<Backup>, private val sound: String, private val entry: Entry) : Function1<Map<String, List<IMedia.AudioTrack>>, Unit> {
            /**
             * Runs once the audio tracks per version are known; backups, sound and entry are fixed
             * at creation.
             */
            override fun invoke(audio: Map<String, List<IMedia.AudioTrack>>) = activity.castAudioWarningShow(backups, sound, entry, audio)
        }
