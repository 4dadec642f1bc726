// Competent Audio example: a generated tone through sink -> mixer -> sampler.
// Run from the repository root after `mvn -pl stubs,003_competent package`:
//   jshell --class-path stubs/target/stubs-1.0.jar:003_competent/target/competent-1.0.jar 003_competent/example.jsh
import java.nio.*;
import owg.competent.*;
import static owg.competent.CompetentAudio.CA;

CompetentAudio.setDebugStream(System.out);
CALoader.initialize();
long sink = CA.newSink(SoundModel.STEREO, 48000);
CA.openSink(sink, CANatives.DEVICE_INDEX_AUTO, 480);
long mixer = CA.newMixer(sink);
long sampler = CA.newSampler(mixer);

// half a second of a 440 Hz tone, 16-bit stereo
ShortBuffer tone = ByteBuffer.allocateDirect(2 * 2 * 24000).order(ByteOrder.nativeOrder()).asShortBuffer();
for (int i = 0; i < 24000; i++) { short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48000.0)); tone.put(s).put(s); }
CA.enqueueClip(sampler, false, false, new CAClip(2, 48000, tone));
{
	CA.play(sampler);
	while (CA.getProcessedClips(sampler) == 0) { System.out.println(CA.getState(sampler)); Thread.sleep(100); }
	System.out.println("processed, " + CA.getState(sampler));
}
/exit
